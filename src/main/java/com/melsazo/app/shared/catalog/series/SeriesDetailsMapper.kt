/*
 * Turns a parsed series-details JSON object into a SeriesDetails value with its seasons and
 * episodes, capped by SeriesDetailsLimits. map first reads season names from "seasons", then walks
 * the "episodes" arrays in numeric key order, building each episode with toEpisode, dropping
 * duplicates and recording in one flag whether any limit cut data. Text fields go through safeText
 * or safeMultiline, and URLs go through safeSeriesImage, which relies on
 * ConnectionProfileValidator.normalizeHttpUrl. All mapping state lives in locals of one map call,
 * so the object holds no state between calls.
 */
package com.melsazo.app.shared.catalog.series

import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object SeriesDetailsMapper {
    fun map(
        root: JsonObject,
        seriesId: SeriesId,
        fallbackTitle: String,
        limits: SeriesDetailsLimits = SeriesDetailsLimits(),
    ): SeriesDetails? {
        // Missing or wrongly typed sections become empty, so map returns null here only when all
        // three sections are absent or empty.
        val info = root["info"] as? JsonObject ?: JsonObject(emptyMap())
        val episodesRoot = root["episodes"] as? JsonObject ?: JsonObject(emptyMap())
        val seasonsArray = root["seasons"] as? JsonArray ?: JsonArray(emptyList())
        if (info.isEmpty() && episodesRoot.isEmpty() && seasonsArray.isEmpty()) return null

        // Blank or control-only titles count as missing; if the fallback title also cleans to
        // empty, the whole result is null.
        val title = info.text("name").safeText(limit = 512) ?: fallbackTitle.safeText(limit = 512) ?: return null
        // With 12 season entries and maxSeasons 10, this is true and only the first 10 entries are
        // read.
        var truncated = seasonsArray.size > limits.maxSeasons
        val seasonNames = LinkedHashMap<Int, String>()
        seasonsArray.take(limits.maxSeasons).forEach { element ->
            val season = element as? JsonObject ?: return@forEach
            val number = season.int("season_number") ?: season.int("season") ?: return@forEach
            // Negative season numbers are skipped, and putIfAbsent keeps the first name when a
            // season number repeats.
            if (number >= 0 && seasonNames.size < limits.maxSeasons) {
                val sourceName = season.text("name").safeText(limit = 256) ?: defaultSeasonName(number)
                seasonNames.putIfAbsent(number, sourceName)
            }
        }
        // Starts from the listed seasons and grows with seasons found only on episodes; its size
        // is the season cap checked below.
        val knownSeasonNumbers = seasonNames.keys.toMutableSet()
        val globalSeenIds = HashSet<SeriesEpisodeId>()
        val episodesBySeason = LinkedHashMap<Int, MutableList<SeriesEpisode>>()
        var episodeCount = 0

        // Non-numeric keys sort last, so keys "10", "2", "x" are visited as 2, 10, x.
        episodesRoot.entries.sortedWith(
            compareBy({ it.key.toIntOrNull() ?: Int.MAX_VALUE }),
        ).forEach { (key, value) ->
            val keySeason = key.toIntOrNull()?.takeIf { it >= 0 }
            val array = value as? JsonArray ?: return@forEach
            array.forEach { element ->
                if (episodeCount >= limits.maxEpisodes) {
                    truncated = true
                    return@forEach
                }
                val item = element as? JsonObject ?: return@forEach
                val episode = item.toEpisode(keySeason) ?: return@forEach
                // Ids are recorded before the season-cap check, so an episode rejected there still
                // blocks later copies of its id in any season.
                if (!globalSeenIds.add(episode.id)) return@forEach
                // An episode in a new season past maxSeasons is dropped rather than opening
                // another season.
                if (episode.seasonNumber !in knownSeasonNumbers && knownSeasonNumbers.size >= limits.maxSeasons) {
                    truncated = true
                    return@forEach
                }
                knownSeasonNumbers += episode.seasonNumber
                episodesBySeason.getOrPut(episode.seasonNumber) { mutableListOf() } += episode
                seasonNames.putIfAbsent(episode.seasonNumber, defaultSeasonName(episode.seasonNumber))
                episodeCount++
            }
        }

        // Seasons come out in ascending number, including listed seasons with no episodes;
        // episodes sort by number with missing numbers last, then by id text.
        val seasons = knownSeasonNumbers.sorted().map { seasonNumber ->
            val episodes = episodesBySeason[seasonNumber].orEmpty()
                .sortedWith(compareBy<SeriesEpisode>({ it.episodeNumber ?: Int.MAX_VALUE }, { it.id.value }))
            SeriesSeason(
                seasonNumber = seasonNumber,
                displayName = seasonNames[seasonNumber] ?: defaultSeasonName(seasonNumber),
                episodes = episodes,
            )
        }

        val releaseDate = (info.text("releaseDate") ?: info.text("release_date") ?: info.text("releasedate")).safeText(limit = 64)

        // Year takes info "year" when in 1888..3000, otherwise the first four characters of
        // releaseDate, so "2019-05-01" gives 2019.
        return SeriesDetails(
            seriesId = seriesId,
            title = title,
            originalTitle = (info.text("original_name") ?: info.text("o_name")).safeText(limit = 512),
            plot = (info.text("plot") ?: info.text("description")).safeMultiline(limit = 20_000),
            genre = info.text("genre").safeText(limit = 1_000),
            director = info.text("director").safeText(limit = 1_000),
            cast = (info.text("cast") ?: info.text("actors")).safeText(limit = 4_000),
            rating = info.double("rating")?.takeIf { it in 0.0..10.0 },
            releaseDate = releaseDate,
            year = info.int("year")?.takeIf { it in 1_888..3_000 }
                ?: releaseDate?.take(4)?.toIntOrNull()?.takeIf { it in 1_888..3_000 },
            country = info.text("country").safeText(limit = 256),
            ageRating = (info.text("age") ?: info.text("mpaa_rating")).safeText(limit = 64),
            coverUrl = (info.text("cover") ?: info.text("cover_big")).safeSeriesImage(),
            backdropUrl = (info.firstText("backdrop_path") ?: info.firstText("backdrop")).safeSeriesImage(),
            trailerReference = info.text("youtube_trailer").safeSeriesTrailer(),
            seasons = seasons,
            isTruncated = truncated,
        )
    }

    /**
     * Returns null unless the trimmed id is all digits: " 123 " yields id
     * "xtream-series-episode-123", while "12a" is rejected.
     */
    internal fun JsonObject.toEpisode(keySeason: Int?): SeriesEpisode? {
        val id = text("id") ?: text("episode_id") ?: return null
        if (id.trim().takeIf { it.isNotEmpty() }?.all(Char::isDigit) != true) return null
        val seasonNumber = int("season") ?: int("season_number") ?: keySeason ?: return null
        if (seasonNumber < 0) return null
        // A negative episode number becomes null instead of rejecting the episode.
        val episodeNumber = (int("episode_num") ?: int("episode_number"))?.takeIf { it >= 0 }
        val info = this["info"] as? JsonObject ?: JsonObject(emptyMap())
        // Falls back from the episode title to info name, then to "Episode 5" style text, then to
        // plain "Episode".
        val rawTitle = text("title").safeText(limit = 512)
            ?: info.text("name").safeText(limit = 512)
            ?: episodeNumber?.let { "Episode $it" }
            ?: "Episode"
        // Container extension is kept only as 1 to 8 lowercase letters or digits after
        // lowercasing, e.g. "MKV" becomes "mkv".
        return SeriesEpisode(
            id = SeriesEpisodeId("xtream-series-episode-${id.trim()}"),
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            title = rawTitle,
            plot = (info.text("plot") ?: info.text("description") ?: text("plot"))
                .safeMultiline(limit = 10_000),
            durationSeconds = info.durationSeconds(),
            rating = (info.double("rating") ?: double("rating"))?.takeIf { it in 0.0..10.0 },
            releaseDate = (info.text("release_date") ?: info.text("releasedate") ?: text("release_date"))
                .safeText(limit = 64),
            containerExtension = text("container_extension")
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.matches(Regex("[a-z0-9]{1,8}")) },
            thumbnailUrl = (info.text("movie_image") ?: info.text("cover_big") ?: info.text("cover")).safeSeriesImage(),
        )
    }

    private fun JsonObject.durationSeconds(): Long? {
        // Accepts values from 1 second up to 604,800 seconds; a missing or out-of-range value
        // falls through to the "duration" text.
        val seconds = text("duration_secs")?.toLongOrNull()?.takeIf { it in 1L..604_800L }
        if (seconds != null) return seconds
        // "01:02:03" gives parts [1, 2, 3] and so 3,723 seconds.
        val parts = text("duration").orEmpty().trim().split(':').mapNotNull { it.toLongOrNull() }
        val duration = when (parts.size) {
            3 -> parts[0] * 3_600 + parts[1] * 60 + parts[2]
            2 -> parts[0] * 60 + parts[1]
            else -> return null
        }
        // Minute and second components must stay below 60.
        return duration.takeIf { parts.drop(1).all { part -> part < 60 } && it in 1L..604_800L }
    }

    /**
     * Season 0 is named "Specials"; any other number reads as "Season 3" and so on.
     */
    private fun defaultSeasonName(seasonNumber: Int): String =
        if (seasonNumber == 0) "Specials" else "Season $seasonNumber"

    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.int(name: String): Int? = text(name)?.toIntOrNull()

    private fun JsonObject.double(name: String): Double? = text(name)?.toDoubleOrNull()

    /**
     * Accepts either a plain value or an array, using the array's first element when that is a
     * primitive.
     */
    private fun JsonObject.firstText(name: String): String? = when (val value = this[name]) {
        is JsonPrimitive -> value.contentOrNull
        is JsonArray -> (value.firstOrNull() as? JsonPrimitive)?.contentOrNull
        else -> null
    }

    /**
     * Control characters anywhere are removed after trimming; text that ends up empty returns
     * null.
     */
    private fun String?.safeText(limit: Int): String? = this
        ?.trim()
        ?.filterNot { it.isISOControl() }
        ?.take(limit)
        ?.takeIf { it.isNotEmpty() }

    /**
     * Same as safeText except newline, carriage return and tab survive, so plot line breaks are
     * kept.
     */
    private fun String?.safeMultiline(limit: Int): String? = this
        ?.trim()
        ?.filter { character -> character == '\n' || character == '\r' || character == '\t' || !character.isISOControl() }
        ?.take(limit)
        ?.takeIf { it.isNotEmpty() }

    // Rejects URLs carrying user info, a query or a fragment.
    private fun String?.safeSeriesImage(): String? {
        // Values longer than 2,048 characters are rejected before normalization.
        val value = this?.trim()?.takeIf { it.length <= 2_048 } ?: return null
        val normalized = ConnectionProfileValidator.normalizeHttpUrl(value)?.value ?: return null
        // The authority is cut out so an '@' there can be found without matching one in the path.
        val authority = normalized.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
        return normalized.takeIf { '@' !in authority && '?' !in it && '#' !in it }
    }

    /**
     * Keeps only 6 to 32 characters of letters, digits, '-' and '_'; anything else yields null.
     */
    private fun String?.safeSeriesTrailer(): String? = this
        ?.trim()
        ?.takeIf { value -> value.length in 6..32 && value.all { it.isLetterOrDigit() || it == '-' || it == '_' } }
}
