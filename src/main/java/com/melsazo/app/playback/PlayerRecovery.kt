/*
 * Recovery helpers that round a countdown up to whole seconds and choose a clamped resume position
 * for a Vod checkpoint.
 */
package com.melsazo.app.playback

internal fun recoverySecondsRemaining(deadline: Long?, now: Long): Long {
    val remaining = ((deadline ?: now) - now).coerceAtLeast(0L)
    // Rounds up, for example 1500 ms left gives 2 and 2000 ms gives 2; a null deadline gives 0.
    return remaining / 1_000L + if (remaining % 1_000L == 0L) 0L else 1L
}

internal fun recoverySeekPosition(
    position: RecoveryPosition,
    seekable: Boolean,
    durationMs: Long
): Long? {
    val checkpoint = position as? RecoveryPosition.VodCheckpoint ?: return null
    val target = checkpoint.positionMs
    if (!seekable || target < 0L) return null
    // Clamping to duration minus one keeps the seek inside the media, for example 9000 with
    // duration 8000 gives 7999.
    return if (durationMs > 0L) target.coerceAtMost(durationMs - 1L) else target
}
