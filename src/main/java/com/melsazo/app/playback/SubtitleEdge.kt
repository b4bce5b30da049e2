/*
 * Edge effects for subtitle text; SubtitleTextStyle defaults to None or Outline.
 */
package com.melsazo.app.playback

enum class SubtitleEdge {
    None,
    Outline,
    DropShadow,
    Raised,
    Depressed
}
