/*
 * Bundles the inputs for a registration call; the trial device signal may be null, and toString
 * hides every field.
 */
package com.melsazo.app.shared.license

class RegistrationRequest(
    val identity: InstallationIdentity,
    val platform: LicensingPlatform,
    val appVersion: String,
    val trialDeviceSignal: TrialDeviceSignal?
) {
    override fun toString(): String = "RegistrationRequest([redacted])"
}
