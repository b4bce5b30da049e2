/*
 * An envelope that pairs one TelemetryData payload with its id, platform, version and millisecond
 * timestamp.
 */
package com.melsazo.app.shared.telemetry

data class TelemetryEvent(
    val eventId: String,
    val platform: TelemetryPlatform,
    val appVersion: String,
    val occurredAtMillis: Long,
    val data: TelemetryData,
)
