/*
 * Names twenty-one glyphs, with Heart and HeartFilled as separate entries.
 */
package com.melsazo.app

enum class CinematicGlyph {
    Play, Pause, Rewind, Forward, PreviousEpisode, NextEpisode, Rail, Swap, Guide, Audio,
    Subtitles, Settings, Picture, Speed, Diagnostics, Retry, Check, Alert, Back, Heart,
    HeartFilled
}
