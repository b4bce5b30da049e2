/*
 * Immutable snapshot of what playback shows for the current channel: its identity, its list
 * position and neighbours, overlay and selector state, tracks and guide data.
 */
package com.melsazo.app.shared.presentation.playback

import com.melsazo.app.shared.epg.LiveEpgChannelUi

/**
 * Only the six navigation and overlay fields must be given; the rest have defaults, mostly null.
 */
data class PlaybackInfo(
    val channelName: String,
    val position: Int,
    val total: Int,
    val canPrevious: Boolean,
    val canNext: Boolean,
    val overlayVisible: Boolean,
    val isFavorite: Boolean = false,
    val preferenceMessage: String? = null,
    val tracks: PlaybackTracks = PlaybackTracks(),
    val selector: PlaybackSelector = PlaybackSelector.None,
    val epg: LiveEpgChannelUi? = null,
    val channelNumber: Int? = null,
    val logoUrl: String? = null,
) {
    // Only the navigation and overlay state is printed.
    override fun toString(): String =
        "PlaybackInfo(channelName=$channelName, position=$position, total=$total, " +
            "canPrevious=$canPrevious, canNext=$canNext, overlayVisible=$overlayVisible)"
}
