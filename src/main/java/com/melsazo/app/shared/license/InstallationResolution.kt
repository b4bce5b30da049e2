/*
 * Holds a resolved installation with an optional VerifiedEntitlement; toString shows only the
 * creation flag, trial status and entitlement presence.
 */
package com.melsazo.app.shared.license

class InstallationResolution(
    val created: Boolean,
    val trial: TrialSnapshot,
    val entitlement: VerifiedEntitlement?,
    val serverTime: ServerTimeReference,
) {
    override fun toString() =
        "InstallationResolution(created=$created, trialStatus=${trial.status}, entitlementPresent=${entitlement != null})"
}
