/*
 * Identifies each control offered on the playback overlay.
 */
package com.melsazo.app.shared.presentation.playback

enum class PlaybackOverlayControl {
    Previous,
    PlayPause,
    Next,
    Audio,
    Subtitles,
    Favorite,
    BackToChannels,
}
