package com.melsazo.app.shared.telemetry

/**
 * The kind of provider a playback comes from; wireValue is the string sent.
 */
enum class TelemetrySource(val wireValue: String) {
    Xtream("xtream"),
    M3u("m3u"),
}
