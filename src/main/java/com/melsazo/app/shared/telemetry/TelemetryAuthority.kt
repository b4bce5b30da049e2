/*
 * Licensing authority values with their wire strings. Every denied state reports Denied.
 */
package com.melsazo.app.shared.telemetry

enum class TelemetryAuthority(val wireValue: String) {
    Lifetime("forge_lifetime"),
    Trial("forge_trial"),
    Denied("denied"),
}
