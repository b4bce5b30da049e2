package com.melsazo.app.playback

/**
 * Video size in pixels.
 */
data class VideoResolution(
    val width: Int,
    val height: Int,
)
