/*
 * Reason values whose wireValue adds a forge_ prefix, for example LifetimeCached becomes
 * forge_lifetime_cached; NoValidSource has no prefix.
 */
package com.melsazo.app.shared.telemetry

enum class TelemetryLicenseReason(val wireValue: String) {
    LifetimeOnline("forge_lifetime_online"),
    LifetimeCached("forge_lifetime_cached"),
    TrialOnline("forge_trial_online"),
    TrialCached("forge_trial_cached"),
    NoValidSource("no_valid_license_source"),
}
