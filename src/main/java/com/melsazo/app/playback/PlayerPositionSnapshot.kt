package com.melsazo.app.playback

/**
 * The player's position for one playback attempt, sampled at one moment. [durationMs] is null
 * while the duration is unknown (live streams, or before the media has loaded).
 */
data class PlayerPositionSnapshot(
    val attempt: Long,
    val positionMs: Long,
    val durationMs: Long?,
    val bufferedPositionMs: Long,
)
