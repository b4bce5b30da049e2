/*
 * Groups audio and subtitle tracks, and both lists default to empty.
 */
package com.melsazo.app.shared.presentation.playback

data class PlaybackTracks(
    val audio: List<PlaybackTrack> = emptyList(),
    val subtitles: List<PlaybackTrack> = emptyList(),
) {
    /**
     * The printed form shows only the list sizes.
     */
    override fun toString() = "PlaybackTracks(audio=${audio.size}, subtitles=${subtitles.size})"
}
