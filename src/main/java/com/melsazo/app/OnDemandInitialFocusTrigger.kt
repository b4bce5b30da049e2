/*
 * Data class equality compares overlay visibility, selector and action availability together, so
 * it can serve as one key.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.playback.PlaybackSelector

internal data class OnDemandInitialFocusTrigger(
    val overlayVisible: Boolean,
    val selector: PlaybackSelector,
    val playbackActionAvailable: Boolean
)
