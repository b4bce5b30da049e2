/*
 * Decides whether a player's position is worth keeping as resume progress and when a newer value
 * must be written again. evaluate turns raw position, duration and timestamp into
 * PlaybackProgressValues, or null when the sample should be dropped, and takes its completion flag
 * from isCompleted. shouldPersist then compares that result with the previously stored value to
 * choose whether to write.
 */
package com.melsazo.app.shared.preferences.playback

object PlaybackProgressPolicy {
    const val PERIODIC_WRITE_INTERVAL_MS = 15_000L
    const val COMPLETION_PERCENT = 0.95
    const val COMPLETION_REMAINING_MS = 2 * 60 * 1_000L
    const val MINIMUM_RESUME_POSITION_MS = 30_000L
    private const val MINIMUM_DURATION_FOR_REMAINING_RULE_MS = 10 * 60 * 1_000L
    private const val MAX_REASONABLE_DURATION_MS = 7L * 24L * 60L * 60L * 1_000L

    internal fun evaluate(
        positionMs: Long,
        durationMs: Long?,
        updatedAtMillis: Long,
        ended: Boolean = false,
    ): PlaybackProgressValues? {
        if (positionMs < 0L || updatedAtMillis < 0L) return null
        // Durations outside 1 ms to seven days are treated as unknown (null) instead of rejecting
        // the whole sample.
        val sanitizedDuration = durationMs?.takeIf { it in 1..MAX_REASONABLE_DURATION_MS }
        // Overshoot is clamped, e.g. position 3,610,000 with duration 3,600,000 becomes 3,600,000.
        val boundedPosition = sanitizedDuration?.let { positionMs.coerceAtMost(it) } ?: positionMs
        // Only reachable with an unknown duration, since a known one already caps the position at
        // seven days.
        if (boundedPosition > MAX_REASONABLE_DURATION_MS) return null
        val completed = ended || isCompleted(boundedPosition, sanitizedDuration)
        // Unfinished positions under 30 s are dropped, but completed ones are kept at any
        // position.
        if (!completed && boundedPosition < MINIMUM_RESUME_POSITION_MS) return null
        return PlaybackProgressValues(
            positionMs = boundedPosition,
            durationMs = sanitizedDuration,
            updatedAtMillis = updatedAtMillis,
            completed = completed,
        )
    }

    internal fun shouldPersist(
        previous: PlaybackProgressValues?,
        next: PlaybackProgressValues,
        force: Boolean,
    ): Boolean {
        // A first write, or any change of the completion flag, is always saved.
        if (previous == null || previous.completed != next.completed) return true
        if (force) {
            // Forced writes still skip values whose position and duration are unchanged.
            return previous.positionMs != next.positionMs || previous.durationMs != next.durationMs
        }
        // Periodic writes happen after enough playback progress, or once the duration becomes known.
        return next.positionMs - previous.positionMs >= PERIODIC_WRITE_INTERVAL_MS ||
            (previous.durationMs == null && next.durationMs != null)
    }

    private fun isCompleted(
        positionMs: Long,
        durationMs: Long?,
    ): Boolean {
        if (durationMs == null) return false
        val remainingMs = (durationMs - positionMs).coerceAtLeast(0L)
        val percentCompleted = positionMs.toDouble() / durationMs.toDouble() >= COMPLETION_PERCENT
        // Only titles of at least 10 minutes use this rule: a 20-minute episode (1,200,000) at
        // 1,080,000 is 90%, but 120,000 remain, so it counts as completed.
        val longRemainingCompleted =
            durationMs >= MINIMUM_DURATION_FOR_REMAINING_RULE_MS &&
                remainingMs <= COMPLETION_REMAINING_MS
        return percentCompleted || longRemainingCompleted
    }
}
