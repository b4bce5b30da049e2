/*
 * Holds the title, overlay flag, tracks, selector and optional metadata for playback, defaulting
 * to empty tracks and no selector.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.presentation.playback.PlaybackSelector
import com.melsazo.app.shared.presentation.playback.PlaybackTracks

data class VodPlaybackInfo(
    val title: String,
    val overlayVisible: Boolean,
    val tracks: PlaybackTracks = PlaybackTracks(),
    val selector: PlaybackSelector = PlaybackSelector.None,
    val metadata: String? = null,
) {
    /**
     * Masks the title and leaves out metadata; tracks and selector print through their own
     * toString.
     */
    override fun toString(): String = "VodPlaybackInfo(title=present, overlay=$overlayVisible, tracks=$tracks, selector=$selector)"
}
