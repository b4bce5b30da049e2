/*
 * Content kinds with their wire strings. Note that Episode is sent as "series".
 */
package com.melsazo.app.shared.telemetry

enum class TelemetryContent(val wireValue: String) {
    Live("live_tv"),
    Movie("movie"),
    Episode("series"),
}
