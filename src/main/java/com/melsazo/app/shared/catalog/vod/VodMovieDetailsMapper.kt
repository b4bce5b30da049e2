/*
 * Turns a provider's movie-details JSON into a VodMovieDetails, reading mostly from "info" and
 * falling back to "movie_data" for title, rating, poster and container extension. Each field tries
 * alternative keys in order, then a sanitizer trims, strips control characters, caps length or
 * checks format, so a bad field becomes null without failing the mapping.
 */
package com.melsazo.app.shared.catalog.vod

import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal object VodMovieDetailsMapper {
    fun map(root: JsonObject, movieId: VodMovieId, fallbackTitle: String): VodMovieDetails? {
        val info = root["info"] as? JsonObject ?: JsonObject(emptyMap())
        val movieData = root["movie_data"] as? JsonObject ?: JsonObject(emptyMap())
        // Non-object values count as empty, and with nothing in either object there is no details
        // record at all.
        if (info.isEmpty() && movieData.isEmpty()) return null

        // Title falls back from info to movie_data to the caller's title; if every candidate is
        // blank after sanitizing, map returns null.
        val title = safeText(text(info, "name"), 512)
            ?: safeText(text(movieData, "name"), 512)
            ?: safeText(fallbackTitle, 512)
            ?: return null
        val releaseDate = safeText(text(info, "releasedate") ?: text(info, "release_date"), 64)
        // Prefer an explicit year, otherwise fall back to the leading digits of the release date.
        val year = run {
            val primary = text(info, "year")?.toIntOrNull()?.takeIf { it in YEAR_RANGE }
            // For a release date of "2019-05-01" with no usable "year", take(4) gives 2019; a year
            // outside YEAR_RANGE also falls through to this path.
            primary ?: releaseDate?.take(4)?.toIntOrNull()?.takeIf { it in YEAR_RANGE }
        }
        return VodMovieDetails(
            movieId = movieId,
            title = title,
            originalTitle = safeText(text(info, "o_name") ?: text(info, "original_name"), 512),
            plot = safeMultiline(text(info, "plot") ?: text(info, "description"), MAX_DESCRIPTION_CHARS),
            releaseDate = releaseDate,
            year = year,
            durationSeconds = durationSeconds(info),
            genre = safeText(text(info, "genre"), 1_000),
            director = safeText(text(info, "director"), 1_000),
            cast = safeText(text(info, "cast") ?: text(info, "actors"), 4_000),
            rating = (number(info, "rating") ?: number(movieData, "rating"))
                ?.takeIf { it.isFinite() && it in 0.0..10.0 },
            ageRating = safeText(text(info, "age") ?: text(info, "mpaa_rating"), 64),
            country = safeText(text(info, "country"), 256),
            posterUrl = safeRemoteImage(
                text(info, "cover_big") ?: text(info, "movie_image") ?: text(movieData, "stream_icon"),
            ),
            backdropUrl = safeRemoteImage(firstText(info, "backdrop_path") ?: firstText(info, "backdrop")),
            trailerReference = safeTrailerReference(text(info, "youtube_trailer")),
            containerExtension = text(movieData, "container_extension")
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.matches(Regex("[a-z0-9]{1,8}")) },
        )
    }

    // Accepts "duration_secs" or a "mm:ss" / "hh:mm:ss" duration string.
    private fun durationSeconds(info: JsonObject): Long? {
        // A "duration_secs" of 0, a negative value or one above the cap is ignored, and the
        // "duration" string is tried instead.
        text(info, "duration_secs")?.toLongOrNull()?.takeIf { it in 1..MAX_DURATION_SECONDS }?.let { return it }
        // The return null inside map exits durationSeconds itself, so one non-numeric part
        // discards the whole duration.
        val parts = text(info, "duration")?.trim()
            ?.split(':')
            ?.map { it.toLongOrNull() ?: return null }
            ?: return null
        return when (parts.size) {
            2 -> {
                val minutes = parts[0]
                val seconds = parts[1]
                val total = minutes.times(60).plus(seconds)
                // Minutes are not bounded here, so "90:00" gives 5400 seconds.
                if (seconds < 60 && total in 1..MAX_DURATION_SECONDS) total else null
            }
            3 -> {
                val hours = parts[0]
                val minutes = parts[1]
                val seconds = parts[2]
                // For "1:30:05" this gives 3600 + 1800 + 5 = 5405 seconds; minutes and seconds
                // must each be under 60.
                val total = hours.times(3_600).plus(minutes.times(60)).plus(seconds)
                if (minutes < 60 && seconds < 60 && total in 1..MAX_DURATION_SECONDS) total else null
            }
            else -> null
        }
    }

    private fun text(json: JsonObject, key: String): String? =
        (json[key] as? JsonPrimitive)?.contentOrNull

    private fun number(json: JsonObject, key: String): Double? = text(json, key)?.toDoubleOrNull()

    /**
     * Only the first array element is read; if it is not a primitive the result is null.
     */
    private fun firstText(json: JsonObject, key: String): String? = when (val value = json[key]) {
        is JsonPrimitive -> value.contentOrNull
        is JsonArray -> (value.firstOrNull() as? JsonPrimitive)?.contentOrNull
        else -> null
    }

    /**
     * Trimming and filtering happen before truncation, so the limit counts only kept characters;
     * an empty result becomes null.
     */
    private fun safeText(value: String?, limit: Int): String? =
        value?.trim()?.filterNot { it.isISOControl() }?.take(limit)?.takeIf { it.isNotEmpty() }

    private fun safeMultiline(value: String?, limit: Int): String? =
        value?.trim()
            ?.filter { it == '\n' || it == '\r' || it == '\t' || !it.isISOControl() }
            ?.take(limit)
            ?.takeIf { it.isNotEmpty() }

    // Rejects image URLs carrying user info, a query or a fragment.
    private fun safeRemoteImage(raw: String?): String? {
        val candidate = raw?.trim()?.takeIf { it.length <= 2_048 } ?: return null
        val normalized = ConnectionProfileValidator.normalizeHttpUrl(candidate)?.value ?: return null
        // The authority is the text between "://" and the first '/', '?' or '#', so an '@' there
        // means embedded user info.
        val authority = normalized.substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
        if ('@' in authority || '?' in normalized || '#' in normalized) return null
        return normalized
    }

    /**
     * A trailer reference must be 6 to 32 letters, digits, '-' or '_'; anything else, including a
     * full URL, yields null.
     */
    private fun safeTrailerReference(raw: String?): String? =
        raw?.trim()
            ?.takeIf { it.length in 6..32 && it.all { char -> char.isLetterOrDigit() || char == '-' || char == '_' } }

    private val YEAR_RANGE = 1888..3_000
    private const val MAX_DURATION_SECONDS: Long = 604_800L
    private const val MAX_DESCRIPTION_CHARS: Int = 20_000
}
