/*
 * Receives playback lifecycle callbacks: prepare with an optional context, play or pause changes,
 * end with a result, and release.
 */
package com.melsazo.app.shared.telemetry

interface PlaybackTelemetryObserver {
    fun prepared(context: PlaybackTelemetryContext?)
    fun playing(isPlaying: Boolean)
    fun ended(result: TelemetryPlaybackResult)
    fun released()

    /**
     * A no-op observer for use when playback should not be tracked.
     */
    object None : PlaybackTelemetryObserver {
        override fun prepared(context: PlaybackTelemetryContext?) = Unit
        override fun playing(isPlaying: Boolean) = Unit
        override fun ended(result: TelemetryPlaybackResult) = Unit
        override fun released() = Unit
    }
}
