/*
 * Declares nineteen player action constants with no behavior, so declaration order sets their
 * ordinals and entries order.
 */
package com.melsazo.app

enum class CinematicAction {
    PlayPause,
    SeekBack,
    SeekForward,
    PreviousEpisode,
    NextEpisode,
    SignalRail,
    PreviousChannel,
    Guide,
    Audio,
    Subtitles,
    Settings,
    SubtitleStyle,
    PictureMode,
    Speed,
    VideoQuality,
    Diagnostics,
    Retry,
    Favorite,
    Back
}
