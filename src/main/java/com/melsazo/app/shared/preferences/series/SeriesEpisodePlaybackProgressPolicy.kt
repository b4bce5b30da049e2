/*
 * Applies the shared PlaybackProgressPolicy rules to series episodes and wraps the accepted timing
 * values with the episode key and series id. normalize re-checks stored records through the same
 * path and cleans their display fields. resumePosition and start use normalize to choose where
 * playback begins. shouldPersist decides whether a new record is worth writing.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesId

import com.melsazo.app.shared.preferences.persistedDisplayImageUrl
import com.melsazo.app.shared.preferences.persistedDisplayText
import com.melsazo.app.shared.preferences.playback.PlaybackProgressPolicy
import com.melsazo.app.shared.preferences.playback.PlaybackProgressValues

object SeriesEpisodePlaybackProgressPolicy {
    const val MINIMUM_RESUME_POSITION_MS = 30_000L
    const val PERIODIC_WRITE_INTERVAL_MS = 15_000L

    fun progress(
        key: SeriesEpisodePlaybackProgressKey,
        positionMs: Long,
        durationMs: Long?,
        updatedAtMillis: Long,
        ended: Boolean = false,
        seriesId: SeriesId? = null,
    ): SeriesEpisodePlaybackProgress? {
        // Null when the shared policy rejects the values, so the caller gets no record instead of
        // a partial one.
        return PlaybackProgressPolicy.evaluate(
            positionMs = positionMs,
            durationMs = durationMs,
            updatedAtMillis = updatedAtMillis,
            ended = ended,
        )?.toProgress(key, seriesId)
    }

    fun normalize(value: SeriesEpisodePlaybackProgress): SeriesEpisodePlaybackProgress? {
        // The display fields are copied back after progress() because it only fills the key,
        // timing, completion and series id. Without this copy, the titles, numbers and poster
        // would be lost.
        return progress(
            key = value.key,
            positionMs = value.positionMs,
            durationMs = value.durationMs,
            updatedAtMillis = value.updatedAtMillis,
            ended = value.completed,
            seriesId = value.seriesId,
        )?.copy(
            seriesTitle = persistedDisplayText(value.seriesTitle),
            episodeTitle = persistedDisplayText(value.episodeTitle),
            seasonNumber = value.seasonNumber,
            episodeNumber = value.episodeNumber,
            posterUrl = persistedDisplayImageUrl(value.posterUrl),
        )
    }

    /**
     * Null for missing, rejected or completed progress; otherwise the normalized position.
     */
    fun resumePosition(value: SeriesEpisodePlaybackProgress?): Long? =
        normalize(value ?: return null)
            ?.takeIf { !it.completed }
            ?.positionMs

    fun start(value: SeriesEpisodePlaybackProgress?): SeriesEpisodePlaybackStart {
        // Example: a stored record accepted at 120000 ms and not completed gives Resume(120000).
        // Every other case starts from Beginning.
        return resumePosition(value)?.let(SeriesEpisodePlaybackStart::Resume)
            ?: SeriesEpisodePlaybackStart.Beginning
    }

    fun shouldPersist(
        previous: SeriesEpisodePlaybackProgress?,
        next: SeriesEpisodePlaybackProgress,
        force: Boolean,
    ): Boolean {
        // Any change in display metadata forces a write, even if the position has barely moved.
        // With no previous record, the decision falls to the shared policy.
        if (
            previous != null &&
            (
                previous.seriesTitle != next.seriesTitle ||
                    previous.episodeTitle != next.episodeTitle ||
                    previous.seasonNumber != next.seasonNumber ||
                    previous.episodeNumber != next.episodeNumber ||
                    previous.posterUrl != next.posterUrl
                )
        ) {
            return true
        }

        return PlaybackProgressPolicy.shouldPersist(
            previous = previous?.let(::normalize)?.toValues(),
            next = next.toValues(),
            force = force,
        )
    }

    /**
     * Series id and key are passed through because PlaybackProgressValues carries only timing and
     * completion.
     */
    private fun PlaybackProgressValues.toProgress(
        key: SeriesEpisodePlaybackProgressKey,
        seriesId: SeriesId?,
    ): SeriesEpisodePlaybackProgress {
        return SeriesEpisodePlaybackProgress(
            key = key,
            positionMs = positionMs,
            durationMs = durationMs,
            updatedAtMillis = updatedAtMillis,
            completed = completed,
            seriesId = seriesId,
        )
    }

    private fun SeriesEpisodePlaybackProgress.toValues(): PlaybackProgressValues =
        PlaybackProgressValues(
            positionMs = positionMs,
            durationMs = durationMs,
            updatedAtMillis = updatedAtMillis,
            completed = completed,
        )
}
