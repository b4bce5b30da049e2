package com.melsazo.app.playback

import androidx.media3.common.Player
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal

/**
 * The player the screens drive: prepares one source per attempt, reports its state and tracks
 * tagged with that attempt, and takes the transport and track commands.
 */
interface PlayerController {
    /** The underlying player, or null before the first prepare and after release. */
    val player: Player?

    fun prepare(
        source: PlaybackSource,
        attempt: Long,
        onState: (Long, PlayerSignal) -> Unit,
        onTracks: (Long, PlaybackTracks) -> Unit,
    )

    /** A null id returns the audio to automatic selection. */
    fun selectAudio(id: String?)

    /** A null id returns the subtitles to automatic selection. */
    fun selectSubtitles(id: String?)

    fun subtitlesDisabled()

    /** Plays when paused and pauses when playing. */
    fun toggle()

    fun pause()

    fun stop()

    fun release()
}
