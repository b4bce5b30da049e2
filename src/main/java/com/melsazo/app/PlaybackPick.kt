/*
 * Enumerates eleven selectable playback and subtitle options, one constant each.
 */
package com.melsazo.app

internal enum class PlaybackPick {
    Picture,
    SkipBack,
    SkipForward,
    AudioLanguage,
    SubtitleLanguage,
    SubtitleMode,
    Size,
    TextColor,
    BgColor,
    Opacity,
    Edge
}
