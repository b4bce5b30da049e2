/*
 * Thirteen fixed panel identifiers; reordering entries changes their ordinals and natural
 * comparison order.
 */
package com.melsazo.app

enum class CinematicPanel {
    Settings,
    Audio,
    Subtitles,
    SubtitleStyle,
    PictureMode,
    Speed,
    VideoQuality,
    Diagnostics,
    StyleSize,
    StyleTextColor,
    StyleBackgroundColor,
    StyleOpacity,
    StyleEdge,
}
