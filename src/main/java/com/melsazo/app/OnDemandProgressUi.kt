/*
 * Holds playback position, optional duration and buffered position, with fractions derived from
 * them.
 */
package com.melsazo.app

internal data class OnDemandProgressUi(
    val positionMs: Long = 0L,
    val durationMs: Long? = null,
    val bufferedPositionMs: Long = 0L,
) {
    /**
     * A null or zero duration makes this false, so seeking stays unavailable.
     */
    val canSeek: Boolean get() = (durationMs ?: 0L) > 0L
    val playedFraction: Float get() = onDemandProgressFraction(positionMs, durationMs)
    val bufferedFraction: Float get() = onDemandProgressFraction(bufferedPositionMs, durationMs)
}
