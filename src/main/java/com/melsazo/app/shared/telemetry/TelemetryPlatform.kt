package com.melsazo.app.shared.telemetry

/**
 * wireValue is the string sent, the same as the licensing service's platform names.
 */
enum class TelemetryPlatform(val wireValue: String) {
    AndroidTv("android-tv"),
    FireTv("fire-tv"),
}
