package com.melsazo.app.shared.presentation.playback

/**
 * The single outcome chosen for one playback input event.
 */
sealed interface PlaybackKeyRoute {
    /**
     * Returned only for Center or Direction while the overlay is visible.
     */
    data object PassThrough : PlaybackKeyRoute

    data object ConsumeWithoutAction : PlaybackKeyRoute

    data object ShowOverlay : PlaybackKeyRoute

    data object TogglePlaybackAndShowOverlay : PlaybackKeyRoute

    data object PreviousChannel : PlaybackKeyRoute

    data object NextChannel : PlaybackKeyRoute
}
