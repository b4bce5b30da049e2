/*
 * License states used by LicensingResolution, each carrying a lowercase snake_case wireValue that
 * differs from its Kotlin name.
 */
package com.melsazo.app.shared.telemetry

enum class TelemetryForgeState(val wireValue: String) {
    Lifetime("lifetime"),
    Trial("trial"),
    None("none"),
    Invalid("invalid"),
    OfflineValid("offline_valid"),
    IdentityUnavailable("identity_unavailable"),
    ServiceUnavailable("service_unavailable"),
    Unknown("unknown"),
}
