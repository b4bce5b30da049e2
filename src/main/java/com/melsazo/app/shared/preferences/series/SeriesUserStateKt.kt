/*
 * Derives watched status and a continue-watching pick for a series from playback progress,
 * explicit user flags and an optional episode index. seriesEpisodeWatchedState gives each
 * episode's state; the series and season aggregates fold such states, and
 * deriveSeriesContinueWatching reuses them to decide whether and where to resume.
 */
@file:JvmName("SeriesUserStateKt")

package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.preferences.vod.deriveWatchedState

fun deriveSeriesContinueWatching(
    index: SeriesEpisodeIndex?,
    progressByEpisode: Map<SeriesEpisodeId, SeriesEpisodePlaybackProgress>,
    userStateByEpisode: Map<SeriesEpisodeId, SeriesEpisodeUserState>,
): SeriesContinueWatchingDecision? {
    val indexedEpisodeIds = index?.episodes?.mapTo(hashSetOf()) { it.episodeId }
    // Picks the most recently updated resumable, not explicitly watched progress; on equal
    // timestamps the lower episode id value wins because of the descending tie-break.
    val latestInProgress = progressByEpisode.values.asSequence()
        .filter { indexedEpisodeIds == null || it.key.episodeId in indexedEpisodeIds }
        .filter { SeriesEpisodePlaybackProgressPolicy.resumePosition(it) != null }
        .filter { userStateByEpisode[it.key.episodeId]?.explicitlyWatched != true }
        .maxWithOrNull(compareBy<SeriesEpisodePlaybackProgress> { it.updatedAtMillis }
            .thenByDescending { it.key.episodeId.value })

    // Without an index only a resumable progress can produce a decision.
    if (index == null) {
        return latestInProgress?.let {
            SeriesContinueWatchingDecision(
                episodeId = it.key.episodeId,
                lastPlaybackAtMillis = it.updatedAtMillis,
            )
        }
    }
    if (index.episodes.isEmpty()) return null

    val states = index.episodes.associate { entry ->
        entry.episodeId to seriesEpisodeWatchedState(progressByEpisode[entry.episodeId], userStateByEpisode[entry.episodeId])
    }
    val hasStarted = states.values.any { it != WatchedState.Unwatched }
    // Without isComplete, all listed episodes being watched does not count as finished.
    val allWatched = index.isComplete && states.values.all { it == WatchedState.Watched }
    if (!hasStarted || allWatched) return null

    latestInProgress?.let {
        return SeriesContinueWatchingDecision(
            episodeId = it.key.episodeId,
            lastPlaybackAtMillis = it.updatedAtMillis,
        )
    }

    // With nothing resumable, suggest the first unwatched episode in playback order, without a
    // playback time; returns null if none.
    return index.episodes.asSequence()
        .sortedBy { it.playbackOrder }
        .firstOrNull { states[it.episodeId] == WatchedState.Unwatched }
        ?.let {
            SeriesContinueWatchingDecision(
                episodeId = it.episodeId,
                lastPlaybackAtMillis = null,
            )
        }
}

fun seriesEpisodeWatchedState(
    progress: SeriesEpisodePlaybackProgress?,
    userState: SeriesEpisodeUserState?,
): WatchedState {
    val normalizedProgress = progress?.let { SeriesEpisodePlaybackProgressPolicy.normalize(it) }
    return deriveWatchedState(
        hasIncompleteProgress = SeriesEpisodePlaybackProgressPolicy.resumePosition(normalizedProgress) != null,
        automaticallyCompleted = normalizedProgress?.completed == true,
        explicitlyWatched = userState?.explicitlyWatched == true,
    )
}

fun aggregateSeriesWatchedState(
    knownEpisodeIds: Set<SeriesEpisodeId>?,
    episodeStates: Map<SeriesEpisodeId, WatchedState>,
): WatchedState =
    if (knownEpisodeIds == null) {
        // With no episode list, completeness cannot be known, so this never returns Watched.
        if (episodeStates.values.any { it != WatchedState.Unwatched }) WatchedState.InProgress else WatchedState.Unwatched
    } else {
        if (knownEpisodeIds.isEmpty()) WatchedState.Unwatched
        else {
            // Episodes missing from the map count as Unwatched; for ids {e1, e2} and states {e1:
            // Watched} the list is [Watched, Unwatched], giving InProgress.
            val states = knownEpisodeIds.map { episodeStates[it] ?: WatchedState.Unwatched }
            when {
                states.all { it == WatchedState.Watched } -> WatchedState.Watched
                states.any { it != WatchedState.Unwatched } -> WatchedState.InProgress
                else -> WatchedState.Unwatched
            }
        }
    }

/**
 * Shares the series rules with a known episode set, so an empty season is Unwatched.
 */
fun aggregateSeasonWatchedState(
    episodeIds: Set<SeriesEpisodeId>,
    episodeStates: Map<SeriesEpisodeId, WatchedState>,
): WatchedState = aggregateSeriesWatchedState(episodeIds, episodeStates)
