package com.melsazo.app.shared.presentation.playback

/**
 * Platform-neutral key-event phase. A held long press is represented as
 * repeated [Down] inputs whose explicit repeat count is greater than zero.
 */
enum class PlaybackInputAction {
    Down,
    /**
     * The router consumes every Up event without any action.
     */
    Up,
}
