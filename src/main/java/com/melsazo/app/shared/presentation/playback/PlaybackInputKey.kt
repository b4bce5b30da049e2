/*
 * Playback input keys; the router consumes Other without any action.
 */
package com.melsazo.app.shared.presentation.playback

enum class PlaybackInputKey {
    Center,
    Direction,
    ChannelUp,
    ChannelDown,
    MediaPlayPause,
    Other,
}
