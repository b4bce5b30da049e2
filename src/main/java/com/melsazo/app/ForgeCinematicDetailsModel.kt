/*
 * Derives display values for the cinematic movie and series details screens from loaded screen
 * state: deduplicated artwork, trimmed text, progress fractions, resume positions, season and
 * episode statuses, tints and card widths. Episode choice for a series flows through
 * cinematicSeason and then cinematicEpisodeIndex, which cinematicContextEpisode and
 * cinematicSeriesActionEpisode both reuse. cinematicEpisodeResume is the shared test for whether
 * an unwatched episode has a resume position. Season status feeds both cinematicShowNewTag and
 * cinematicSeasonTint.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.vod.vodMovieWatchedState
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen

/**
 * Used with matches(), this accepts exactly ten characters, so callers test only the first ten
 * characters of a date string.
 */
private val IsoDatePrefix = Regex("""\d{4}-\d{2}-\d{2}""")

/**
 * Backdrops come first, with the single backdrop before the list, then the poster and the fallback
 * poster. Null or blank URLs are dropped after trimming. A repeated URL keeps only its first
 * occurrence and kind, so a poster URL equal to a backdrop stays a Backdrop.
 */
internal fun cinematicDetailsArtwork(
    backdrop: String?,
    backdrops: List<String>,
    poster: String?,
    fallbackPoster: String?,
): List<ForgeArtwork> = (listOfNotNull(backdrop) + backdrops)
    .mapNotNull { detailsText(it)?.let { url -> ForgeArtwork(url, ForgeArtworkKind.Backdrop) } }
    .plus(listOfNotNull(poster, fallbackPoster).mapNotNull { detailsText(it)?.let { url -> ForgeArtwork(url, ForgeArtworkKind.Poster) } })
    .distinctBy { it.url }

/**
 * Trims the text and turns null, empty or whitespace-only text into null, so callers can rely on
 * listOfNotNull or elvis chains.
 */
internal fun detailsText(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)

internal fun cinematicDetailsProgress(positionMs: Long?, durationMs: Long?): Float? {
    // Returns null unless both values are positive, which also rules out division by zero; for
    // example, 30000 of 120000 ms gives 0.25 before forgeProgressFraction.
    val position = positionMs?.takeIf { it > 0L } ?: return null
    val duration = durationMs?.takeIf { it > 0L } ?: return null
    return forgeProgressFraction(position.toFloat() / duration)
}

internal fun cinematicMovieActions(
    screen: VodMovieDetailsScreen.Loaded,
    canPlay: Boolean,
): CinematicMovieActions {
    val watched = vodMovieWatchedState(screen.playbackProgress, screen.movieUserState) == WatchedState.Watched
    // A watched movie gets no resume offer even when progress exists, and canPlay false also skips
    // the playback UI, leaving resumeMs null.
    val playbackUi = if (canPlay && !watched) movieDetailsPlaybackUi(screen.playbackProgress) else null
    // Only the Resume variant carries a position; any other variant yields null.
    val resumePosition = (playbackUi as? MovieDetailsPlaybackUi.Resume)?.positionMs
    return CinematicMovieActions(canPlay = canPlay, resumeMs = resumePosition, watched = watched)
}

internal fun cinematicEpisodeResume(
    screen: SeriesDetailsScreen.Loaded,
    episode: SeriesEpisode,
): Long? {
    // A watched episode never resumes, whatever progress is stored for it.
    if (screen.episodeWatchedStates[episode.id] == WatchedState.Watched) return null
    return SeriesEpisodePlaybackProgressPolicy.resumePosition(screen.playbackProgressByEpisodeId[episode.id])
}

/**
 * Falls back to the first season when none is selected, and to null for a series with no seasons.
 */
internal fun cinematicSeason(screen: SeriesDetailsScreen.Loaded): SeriesSeason? =
    screen.selectedSeason ?: screen.details.seasons.firstOrNull()

internal fun cinematicEpisodeIndex(
    screen: SeriesDetailsScreen.Loaded,
    season: SeriesSeason?,
): Int {
    val episodes = season?.episodes.orEmpty()
    // An empty or null season is the only case that returns -1.
    if (episodes.isEmpty()) return -1
    // The explicitly selected episode comes first, if it is in this season.
    episodes.indexOfFirst { it.id == screen.selectedEpisodeId }.takeIf { it >= 0 }?.let { return it }
    // Otherwise the first episode with a resume position, in season order.
    episodes.indexOfFirst { cinematicEpisodeResume(screen, it) != null }.takeIf { it >= 0 }?.let { return it }
    // Otherwise the first unwatched episode; when every episode is watched, indexOfFirst gives -1,
    // which is raised to 0 so the first episode is used.
    return episodes.indexOfFirst { screen.episodeWatchedStates[it.id] != WatchedState.Watched }.coerceAtLeast(0)
}

/** Position of the episode from [restore] within [season], or -1 when it is not in that season. */
fun cinematicRestoredEpisodeIndex(season: SeriesSeason?, restore: SeriesDetailsSnapshot): Int {
    // A null season is treated the same as an episode that is missing from the season.
    val episodes = season?.episodes ?: return -1
    return episodes.indexOfFirst { it.id == restore.focusedEpisodeId }
}

/** Picks the episode for the action row: the resumable context episode, else the most
 *  recently played resumable episode, else the first playable one. */
internal fun cinematicSeriesActionEpisode(
    screen: SeriesDetailsScreen.Loaded,
    canPlay: (SeriesEpisode) -> Boolean,
): SeriesEpisode? {
    val season = cinematicSeason(screen)
    val contextEpisode = season?.episodes?.getOrNull(cinematicEpisodeIndex(screen, season))
    // The context episode wins only if it is both playable and resumable; a selected episode
    // without progress falls through.
    if (contextEpisode != null && canPlay(contextEpisode) && cinematicEpisodeResume(screen, contextEpisode) != null) {
        return contextEpisode
    }
    // Searches every season, not only the current one, and ranks by updatedAtMillis, treating a
    // missing entry as 0; on ties, maxByOrNull keeps the first episode in season order.
    val latestResume = screen.details.seasons.asSequence()
        .flatMap { it.episodes.asSequence() }
        .filter { cinematicEpisodeResume(screen, it) != null && canPlay(it) }
        .maxByOrNull { screen.playbackProgressByEpisodeId[it.id]?.updatedAtMillis ?: 0L }
    // Without any resumable episode, prefers the playable context episode, then the first playable
    // episode of the current season, else null.
    return latestResume
        ?: contextEpisode?.takeIf(canPlay)
        ?: season?.episodes?.firstOrNull(canPlay)
}

/** The details block stays compact unless the initial focus is the Actions row. */
internal fun cinematicCompactDetails(focus: CinematicSeriesFocus): Boolean =
    focus != CinematicSeriesFocus.Actions

/**
 * Returns at most two entries, age rating before country, and omits blanks.
 */
internal fun cinematicSeriesExtraFacts(details: SeriesDetails): List<String> = listOfNotNull(
    detailsText(details.ageRating),
    detailsText(details.country),
)

internal fun cinematicContextEpisode(
    screen: SeriesDetailsScreen.Loaded,
    season: SeriesSeason?,
): SeriesEpisode? {
    val episodes = season?.episodes ?: return null
    // An empty season makes the index -1, which getOrNull maps to null.
    return episodes.getOrNull(cinematicEpisodeIndex(screen, season))
}

/**
 * Keeps the first ten characters only when they have the yyyy-mm-dd digit shape, so
 * "2021-04-05T20:00" becomes "2021-04-05"; anything else, including a shorter string, yields null.
 */
internal fun cinematicEpisodeReleaseDate(value: String?): String? = detailsText(value)
    ?.takeIf { it.take(10).matches(IsoDatePrefix) }
    ?.take(10)

internal fun cinematicEpisodeCanStartOver(
    screen: SeriesDetailsScreen.Loaded,
    episode: SeriesEpisode,
    canPlay: Boolean,
): Boolean = canPlay && cinematicEpisodeResume(screen, episode) != null

internal fun cinematicSeasonProgress(
    season: SeriesSeason,
    states: Map<SeriesEpisodeId, WatchedState>,
    detailsTruncated: Boolean = false,
): CinematicSeasonProgress {
    // Counting a set of ids makes duplicate episode entries count once, so the total can be
    // smaller than the episode list.
    val ids = season.episodes.map { it.id }.toSet()
    if (ids.isEmpty()) return CinematicSeasonProgress(0, 0, CinematicSeasonStatus.Empty)
    val watched = ids.count { states[it] == WatchedState.Watched }
    // Any watched episode counts as started, and so does any in-progress one.
    val started = watched > 0 || ids.any { states[it] == WatchedState.InProgress }
    val status = when {
        // Completed needs every id watched and untruncated details. With truncated details, 3 of 3
        // watched reports InProgress, because watched > 0.
        watched == ids.size && !detailsTruncated -> CinematicSeasonStatus.Completed
        started -> CinematicSeasonStatus.InProgress
        else -> CinematicSeasonStatus.NotStarted
    }
    return CinematicSeasonProgress(ids.size, watched, status)
}

internal fun cinematicSeasonProgressByNumber(
    screen: SeriesDetailsScreen.Loaded,
): Map<Int, CinematicSeasonProgress> = screen.details.seasons.associate { season ->
    season.seasonNumber to cinematicSeasonProgress(season, screen.episodeWatchedStates, screen.details.isTruncated)
}

internal fun cinematicEpisodeStatus(
    screen: SeriesDetailsScreen.Loaded,
    episode: SeriesEpisode,
): CinematicEpisodeStatus = when (screen.episodeWatchedStates[episode.id]) {
    WatchedState.Watched -> CinematicEpisodeStatus.Completed
    WatchedState.InProgress -> CinematicEpisodeStatus.InProgress
    else -> CinematicEpisodeStatus.New
}

internal fun cinematicShowNewTag(
    episode: CinematicEpisodeStatus,
    season: CinematicSeasonStatus,
): Boolean = episode == CinematicEpisodeStatus.New &&
    (season == CinematicSeasonStatus.InProgress || season == CinematicSeasonStatus.Completed)

internal fun cinematicSeasonTint(status: CinematicSeasonStatus, focused: Boolean): CinematicStatusTint = when {
    // Focus overrides status, and NotStarted and Empty both fall through to Muted.
    focused -> CinematicStatusTint.OnFocus
    status == CinematicSeasonStatus.InProgress -> CinematicStatusTint.Progress
    status == CinematicSeasonStatus.Completed -> CinematicStatusTint.Complete
    else -> CinematicStatusTint.Muted
}

internal fun cinematicEpisodeCardWidthDp(
    screenWidthDp: Int,
    startPaddingDp: Int = 48,
    gapDp: Int = 12,
): Int = ((screenWidthDp - startPaddingDp - gapDp * 4) / 4.5f).toInt().coerceIn(168, 220)
