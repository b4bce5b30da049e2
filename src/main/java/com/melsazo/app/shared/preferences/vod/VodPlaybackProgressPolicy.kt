/*
 * Turns raw VOD positions into stored progress records, and reads those records back to choose a
 * start point or to decide whether to write again. Timeline numbers always go through the shared
 * PlaybackProgressPolicy, and this object adds the item key, title and poster. Stored records are
 * read only through normalize, so they pass the shared rules again before use.
 */
package com.melsazo.app.shared.preferences.vod

import com.melsazo.app.shared.preferences.persistedDisplayImageUrl
import com.melsazo.app.shared.preferences.persistedDisplayText
import com.melsazo.app.shared.preferences.playback.PlaybackProgressPolicy
import com.melsazo.app.shared.preferences.playback.PlaybackProgressValues

/** Portable timeline rules for persisted VOD start and completion decisions. */
object VodPlaybackProgressPolicy {
    const val MINIMUM_RESUME_POSITION_MS = 30_000L
    const val COMPLETION_REMAINING_MS = 120_000L
    const val COMPLETION_PERCENT = 0.95
    const val PERIODIC_WRITE_INTERVAL_MS = 15_000L

    fun progress(
        key: VodPlaybackProgressKey,
        positionMs: Long,
        durationMs: Long?,
        updatedAtMillis: Long,
        ended: Boolean = false,
    ): VodPlaybackProgress? {
        // A null from the shared evaluation means the position cannot be stored, so no record is
        // built.
        val values =
            PlaybackProgressPolicy.evaluate(
                positionMs = positionMs,
                durationMs = durationMs,
                updatedAtMillis = updatedAtMillis,
                ended = ended,
            ) ?: return null
        return VodPlaybackProgress(
            key = key,
            positionMs = values.positionMs,
            durationMs = values.durationMs,
            updatedAtMillis = values.updatedAtMillis,
            completed = values.completed,
        )
    }

    /**
     * Rebuilds a stored record through progress, passing its completed flag as ended, so it meets
     * the current rules. Title and poster are cleaned separately because progress does not carry
     * them.
     */
    fun normalize(value: VodPlaybackProgress): VodPlaybackProgress? =
        progress(
            key = value.key,
            positionMs = value.positionMs,
            durationMs = value.durationMs,
            updatedAtMillis = value.updatedAtMillis,
            ended = value.completed,
        )?.copy(
            title = persistedDisplayText(value.title),
            posterUrl = persistedDisplayImageUrl(value.posterUrl),
        )

    /**
     * Completed or rejected records give null, which start turns into Beginning.
     */
    fun resumePosition(value: VodPlaybackProgress?): Long? =
        value
            ?.let(::normalize)
            ?.takeUnless { it.completed }
            ?.positionMs

    fun start(value: VodPlaybackProgress?): VodPlaybackStart =
        resumePosition(value)?.let(VodPlaybackStart::Resume) ?: VodPlaybackStart.Beginning

    fun shouldPersist(
        previous: VodPlaybackProgress?,
        next: VodPlaybackProgress,
        force: Boolean,
    ): Boolean {
        // A changed title or poster is written at once, whatever the timeline says.
        if (previous != null &&
            (previous.title != next.title || previous.posterUrl != next.posterUrl)
        ) {
            return true
        }
        return PlaybackProgressPolicy.shouldPersist(
            previous = previous?.let(::normalize)?.let {
                PlaybackProgressValues(
                    positionMs = it.positionMs,
                    durationMs = it.durationMs,
                    updatedAtMillis = it.updatedAtMillis,
                    completed = it.completed,
                )
            },
            next = PlaybackProgressValues(
                positionMs = next.positionMs,
                durationMs = next.durationMs,
                updatedAtMillis = next.updatedAtMillis,
                completed = next.completed,
            ),
            force = force,
        )
    }
}
