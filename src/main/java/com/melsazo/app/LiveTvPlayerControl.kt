/*
 * Declares five plain constants; their declaration order sets each ordinal, so reordering changes
 * those values.
 */
package com.melsazo.app

enum class LiveTvPlayerControl {
    Audio,
    PlayPause,
    Subtitles,
    Guide,
    Favorite,
}
