/*
 * Groups overlay visibility, a playback selector and action availability; as a data class, two
 * values are equal only when all three match.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.playback.PlaybackSelector

internal data class LiveTvInitialFocusTrigger(
    val overlayVisible: Boolean,
    val selector: PlaybackSelector,
    val playbackActionAvailable: Boolean,
)
