/*
 * Immutable player display state whose derived flags depend on the playback phase.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.playback.PlaybackSelector
import com.melsazo.app.shared.presentation.playback.PlaybackTracks

internal data class OnDemandPlayerUi(
    val title: String,
    val metadata: String?,
    val kindLabel: String,
    val overlayVisible: Boolean,
    val tracks: PlaybackTracks,
    val selector: PlaybackSelector,
    val phase: OnDemandPlaybackPhase,
    val attempt: Long?,
    val message: String? = null
) {
    /**
     * Null unless the phase is Preparing, even when attempt is set.
     */
    val preparingAttempt: Long?
        get() = attempt.takeIf { phase == OnDemandPlaybackPhase.Preparing }

    /**
     * True only while playing, with the overlay shown and no selector open. Any other phase or an
     * open selector keeps it false.
     */
    val shouldAutoHideOverlay: Boolean
        get() = phase == OnDemandPlaybackPhase.Playing &&
            overlayVisible &&
            selector == PlaybackSelector.None
}
