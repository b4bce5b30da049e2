package com.melsazo.app.shared.telemetry

/**
 * How a playback ended; wireValue is the string sent.
 */
enum class TelemetryPlaybackResult(val wireValue: String) {
    Completed("completed"),
    Stopped("stopped"),
    Error("error"),
}
