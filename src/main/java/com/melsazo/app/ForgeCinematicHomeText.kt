package com.melsazo.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.melsazo.app.settings.ForgeGeneralPreferences
import com.melsazo.app.shared.epg.LiveEpgChannelUi

private val KnownLanguageCodes = setOf(
    "EN", "ES", "FR", "DE", "IT", "PT", "NL", "PL", "TR", "AR", "RU", "EL",
    "SV", "NO", "DA", "FI", "RO", "HU", "CS", "BR", "LAT", "MX", "UK",
)

private val LanguagePrefix = Regex("^([A-Z]{2,3})\\s+[-–|]\\s+(?=\\S)")
private val TrailingTag = Regex("\\s*\\(([^()]*)\\)\\s*$")
private val YearTag = Regex("(19|20)\\d{2}")
private val CountryTag = Regex("[A-Z]{2,3}")
private val EpisodeCode = Regex("(?i)\\bS\\d{1,3}\\s*E\\d{1,4}\\b")
private val LivePrefix = Regex("^[A-Z]{2}:\\s+(?=\\S)")

/**
 * General preferences made available to composables; defaults to
 * [ForgeGeneralPreferences] with all default values when nothing is provided.
 */
val LocalForgeGeneralPreferences: ProvidableCompositionLocal<ForgeGeneralPreferences> =
    compositionLocalOf { ForgeGeneralPreferences() }

/**
 * Cleans a raw VOD title for display: strips a known language prefix such as
 * `EN - ` and any trailing `(year)` or `(country code)` tags. Falls back to the
 * trimmed raw title when nothing would remain.
 */
fun forgeVodDisplayTitle(raw: String): String {
    var s = raw.trim()
    LanguagePrefix.find(s)?.let { match ->
        if (match.groupValues[1] in KnownLanguageCodes) s = s.substring(match.value.length)
    }
    // Strips tags from the end one at a time, so "Movie (2010) (US)" becomes "Movie". It stops at
    // the first tag that is neither a 19xx/20xx year nor a two- or three-letter uppercase code, so
    // "(Director's Cut)" is kept.
    while (true) {
        val match = TrailingTag.find(s) ?: break
        val tag = match.groupValues[1]
        if (!(YearTag.matches(tag) || CountryTag.matches(tag))) break
        s = s.substring(0, match.range.first).trimEnd()
    }
    return s.ifBlank { raw.trim() }
}

/**
 * Strips a two-letter `XX: ` prefix from a live channel name, but only when
 * the remainder is not blank.
 */
fun forgeLiveDisplayName(raw: String): String {
    val s = raw.trim()
    LivePrefix.find(s)?.let { match ->
        s.substring(match.value.length).takeIf { it.isNotBlank() }?.let { return it }
    }
    return s
}

/**
 * Returns an episode's real name, stripped of the series title and the
 * `S01E01` code that providers bake into it. Returns null when nothing real
 * remains.
 */
fun forgeEpisodeTitle(seriesRaw: String, episodeRaw: String?): String? {
    val raw = episodeRaw?.trim().orEmpty()
    if (raw.isEmpty()) return null
    var s = EpisodeCode.replace(raw, " ")
    // Removes both the raw and the cleaned series name, since providers may embed either form. The
    // raw form goes first so its longer text is not split by the cleaned substring.
    listOf(seriesRaw.trim(), forgeVodDisplayTitle(seriesRaw))
        .filter { it.isNotEmpty() }
        .forEach { series -> s = s.replace(series, " ", ignoreCase = true) }
    // Collapses separator runs left behind by the removals. For example, "Show - S01E02 - Pilot"
    // ends up as "Pilot".
    s = s.replace(Regex("(\\s*[-–|·]\\s*){2,}"), " - ")
    s = s.replace(Regex("\\s+"), " ").trim(' ', '-', '–', '·', ':', '|')
    // A leftover bare language code such as "EN" is not a real episode name.
    if (s.length in 2..3 && s == s.uppercase() && s in KnownLanguageCodes) return null
    LanguagePrefix.find(s)?.let { match ->
        if (match.groupValues[1] in KnownLanguageCodes) {
            s = s.substring(match.value.length).trim()
        }
    }
    return s.ifBlank { null }
}

internal fun forgeEpgProgress(nowMillis: Long, startMillis: Long, stopMillis: Long): Float {
    val duration = stopMillis - startMillis
    // A zero or inverted time range reports no progress instead of dividing by zero.
    if (duration <= 0) return 0f
    return ((nowMillis - startMillis).toFloat() / duration).coerceIn(0f, 1f)
}

internal fun forgeHeroEpg(rowState: LiveEpgChannelUi?, nowMillis: Long): ForgeHeroEpg? {
    val now = rowState?.now?.takeIf { !it.stale && it.title.isNotBlank() } ?: return null
    // The stop time is exclusive. A programme that is not airing at nowMillis gives no hero entry.
    if (nowMillis !in now.startMillis until now.stopMillis) return null
    val next = rowState.next?.takeIf { it.title.isNotBlank() }
    return ForgeHeroEpg(
        nowTitle = now.title.trim(),
        startMillis = now.startMillis,
        stopMillis = now.stopMillis,
        progress = forgeEpgProgress(nowMillis, now.startMillis, now.stopMillis),
        nextTitle = next?.title?.trim(),
        nextStartMillis = next?.startMillis,
    )
}

/** Millis until the next wall-clock minute boundary. */
internal fun millisUntilNextMinute(nowMillis: Long): Long = 60_000L - (nowMillis % 60_000L)
