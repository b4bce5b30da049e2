/*
 * A zero-argument click action that forwards its captured track to onSelect each time it is
 * invoked.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.playback.PlaybackTrack

internal class TrackSelectAction(
    private val onSelect: (PlaybackTrack) -> Unit,
    private val track: PlaybackTrack
) : () -> Unit {

    override fun invoke() {
        onSelect(track)
    }
}
