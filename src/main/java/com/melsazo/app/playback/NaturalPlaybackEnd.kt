/*
 * Accepts a position only after playback has begun and, if a seek or start position was recorded,
 * at least one second past it.
 */
package com.melsazo.app.playback

internal class NaturalPlaybackEnd(
    initialPositionMs: Long = 0L,
) {
    private var played = false
    private var seekPositionMs = initialPositionMs.takeIf { it > 0L }

    fun playing() {
        played = true
    }

    fun seek(positionMs: Long, isPlaying: Boolean) {
        seekPositionMs = positionMs
        played = isPlaying
    }

    /**
     * Example: a seek to 5000 while playing rejects 5999 and accepts 6000.
     */
    fun accepts(positionMs: Long): Boolean = played &&
        (seekPositionMs?.let { seek -> positionMs - seek >= 1_000L } ?: true)
}
