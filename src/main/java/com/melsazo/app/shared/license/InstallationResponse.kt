package com.melsazo.app.shared.license

// Every field is external input; the entitlement candidate is not yet verified.
class InstallationResponse(
    val created: Boolean,
    val trial: TrialSnapshot,
    val entitlementCandidate: UntrustedEntitlementJws?,
    val serverTimeEpochMillis: Long,
) {
    /**
     * Only the presence of the unverified token is shown, so its content never reaches logs.
     */
    override fun toString() =
        "InstallationResponse(created=$created, trialStatus=${trial.status}, " +
            "entitlementPresent=${entitlementCandidate != null})"
}
