package com.melsazo.app.shared.presentation.playback

/**
 * Android-free key input for playback.
 */
data class PlaybackInputEvent(
    val key: PlaybackInputKey,
    val action: PlaybackInputAction,
    val repeatCount: Int = 0,
)
