/*
 * Decides from PlaybackInfo which overlay controls are usable. Focus falls back to PlayPause when
 * the current control is null or disabled, and PlayPause is always enabled.
 */
package com.melsazo.app.shared.presentation.playback

fun PlaybackInfo.isEnabled(control: PlaybackOverlayControl): Boolean = when (control) {
    PlaybackOverlayControl.Previous -> canPrevious
    PlaybackOverlayControl.PlayPause,
    PlaybackOverlayControl.Favorite,
    PlaybackOverlayControl.BackToChannels -> true
    PlaybackOverlayControl.Next -> canNext
    // Audio is enabled only if at least one audio track is supported, so an empty list gives
    // false.
    PlaybackOverlayControl.Audio -> tracks.audio.any(PlaybackTrack::supported)
    PlaybackOverlayControl.Subtitles -> tracks.subtitles.any(PlaybackTrack::supported)
}

fun PlaybackInfo.recoverOverlayFocus(current: PlaybackOverlayControl?): PlaybackOverlayControl =
    current?.takeIf { isEnabled(it) } ?: PlaybackOverlayControl.PlayPause
