/*
 * Three license types whose lowercase wireValue strings match TelemetryForgeState's first three.
 */
package com.melsazo.app.shared.telemetry

enum class TelemetryLicenseType(val wireValue: String) {
    Lifetime("lifetime"),
    Trial("trial"),
    None("none"),
}
