/*
 * The outcome of verification: Valid holds the verified entitlement, and Invalid holds exactly one
 * EntitlementFailure.
 */
package com.melsazo.app.shared.license

public sealed interface EntitlementVerification {
    public data class Valid(
        public val entitlement: VerifiedEntitlement,
    ) : EntitlementVerification

    public data class Invalid(
        public val reason: EntitlementFailure,
    ) : EntitlementVerification
}
