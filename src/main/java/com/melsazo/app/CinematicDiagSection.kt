/*
 * Groups diagnostic entries into video, audio, playback and subtitle sections.
 */
package com.melsazo.app

enum class CinematicDiagSection {
    Video,
    Audio,
    Playback,
    Subtitles,
}
