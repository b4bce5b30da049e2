/*
 * Holds the content kind and the source that each playback start and end event carries.
 */
package com.melsazo.app.shared.telemetry

data class PlaybackTelemetryContext(
    val content: TelemetryContent,
    val source: TelemetrySource,
)
