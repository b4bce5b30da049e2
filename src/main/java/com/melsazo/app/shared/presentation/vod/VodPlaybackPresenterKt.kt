package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.presentation.playback.PlaybackSelector

/** True while a Playing frame shows its overlay with no selector open, so the overlay may auto-hide. */
public fun VodPlaybackScreen.shouldAutoHideOverlay(): Boolean =
    this is VodPlaybackScreen.Playing && info.overlayVisible && info.selector == PlaybackSelector.None
