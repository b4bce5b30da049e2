/*
 * Closed set of selector choices: none, audio or subtitles.
 */
package com.melsazo.app.shared.presentation.playback

enum class PlaybackSelector {
    None,
    Audio,
    Subtitles,
}
