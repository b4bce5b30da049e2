/*
 * Holds preferred audio and subtitle language tags. normalized() cleans them, and forTracks()
 * narrows them to what the current tracks offer.
 */
package com.melsazo.app.playback

import com.melsazo.app.shared.presentation.playback.PlaybackTracks

data class PlaybackLanguages(
    val audio: List<String> = emptyList(),
    val subtitles: List<String> = emptyList(),
) {
    fun normalized(): PlaybackLanguages = PlaybackLanguages(
        audio = normalizedTags(audio),
        subtitles = normalizedTags(subtitles),
    )

    /**
     * Each list falls back to its defaults separately when none of its tags match, so audio can
     * fall back while subtitles stay.
     */
    fun forTracks(tracks: PlaybackTracks, defaults: PlaybackLanguages): PlaybackLanguages = PlaybackLanguages(
        audio = matchingTags(audio, tracks.audio).ifEmpty { defaults.audio },
        subtitles = matchingTags(subtitles, tracks.subtitles).ifEmpty { defaults.subtitles },
    )
}
