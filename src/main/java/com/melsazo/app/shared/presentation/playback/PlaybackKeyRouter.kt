package com.melsazo.app.shared.presentation.playback

fun routePlaybackInput(
    event: PlaybackInputEvent,
    overlayVisible: Boolean,
): PlaybackKeyRoute {
    // Up events and held repeats are swallowed, so a long press switches channel or toggles
    // playback only once.
    if (event.action != PlaybackInputAction.Down || event.repeatCount != 0) {
        return PlaybackKeyRoute.ConsumeWithoutAction
    }

    return when (event.key) {
        PlaybackInputKey.Center,
        PlaybackInputKey.Direction,
        -> {
            // While the overlay is hidden the press only opens it and is not
            // forwarded to the overlay controls.
            if (overlayVisible) PlaybackKeyRoute.PassThrough else PlaybackKeyRoute.ShowOverlay
        }
        PlaybackInputKey.MediaPlayPause -> PlaybackKeyRoute.TogglePlaybackAndShowOverlay
        PlaybackInputKey.ChannelUp -> PlaybackKeyRoute.NextChannel
        PlaybackInputKey.ChannelDown -> PlaybackKeyRoute.PreviousChannel
        // Unlisted keys are consumed so playback ignores them.
        PlaybackInputKey.Other -> PlaybackKeyRoute.ConsumeWithoutAction
    }
}
