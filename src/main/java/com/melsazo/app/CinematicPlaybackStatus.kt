/*
 * Playback states the cinematic player shows, shared by live and on-demand playback.
 */
package com.melsazo.app

internal enum class CinematicPlaybackStatus {
    Preparing,
    Buffering,
    Playing,
    Paused,
    RecoverableError,
    Retrying,
    Ended,
}
