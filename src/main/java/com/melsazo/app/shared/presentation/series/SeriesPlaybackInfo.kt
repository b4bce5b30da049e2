/*
 * Holds the display data that every series playback screen stage carries, with empty tracks, no
 * selector and no metadata as defaults.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.presentation.playback.PlaybackSelector
import com.melsazo.app.shared.presentation.playback.PlaybackTracks

data class SeriesPlaybackInfo(
    val title: String,
    val overlayVisible: Boolean,
    val tracks: PlaybackTracks = PlaybackTracks(),
    val selector: PlaybackSelector = PlaybackSelector.None,
    val metadata: String? = null,
) {
    /**
     * The title is printed only as the word present, and metadata is left out, so logging this
     * value does not show their contents.
     */
    override fun toString(): String = "SeriesPlaybackInfo(title=present, overlay=$overlayVisible, " +
        "tracks=$tracks, selector=$selector)"
}
