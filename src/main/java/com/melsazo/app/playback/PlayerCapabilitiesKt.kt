/*
 * Computes a seek position for on-demand playback from the current position, the duration and a
 * signed jump, or returns null when the duration is missing or not positive.
 */
@file:JvmName("PlayerCapabilitiesKt")

package com.melsazo.app.playback

/** VOD seek target clamped to `0..duration`, using saturating add/subtract. */
internal fun onDemandSeekTarget(currentMs: Long, durationMs: Long?, deltaMs: Long): Long? {
    val duration = durationMs?.takeIf { it > 0L } ?: return null
    val current = currentMs.coerceIn(0L, duration)
    if (deltaMs >= 0L) {
        val room = duration - current
        return current + minOf(deltaMs, room)
    }
    // Negating Long.MIN_VALUE would overflow, so it becomes Long.MAX_VALUE, which minOf caps at
    // current and lands on zero.
    val back = if (deltaMs == Long.MIN_VALUE) Long.MAX_VALUE else -deltaMs
    return current - minOf(back, current)
}
