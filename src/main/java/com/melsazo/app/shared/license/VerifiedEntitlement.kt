/*
 * Models a verified entitlement as a closed hierarchy of two kinds, lifetime and trial, that share
 * installation, timing, freshness and token fields. Each kind adds one field of its own. Because
 * toString is final in the base class, neither kind can print its values.
 */
package com.melsazo.app.shared.license

/** A successfully verified entitlement. */
sealed class VerifiedEntitlement {
    abstract val installationId: String
    abstract val issuedAtEpochSeconds: Long
    abstract val refreshAfterEpochSeconds: Long
    abstract val offlineValidUntilEpochSeconds: Long
    abstract val freshness: EntitlementFreshness
    /**
     * Internal, so the still-opaque token is reachable only inside this module.
     */
    internal abstract val token: UntrustedEntitlementJws

    class Lifetime(
        override val installationId: String,
        override val issuedAtEpochSeconds: Long,
        override val refreshAfterEpochSeconds: Long,
        override val offlineValidUntilEpochSeconds: Long,
        val licenseId: String,
        override val freshness: EntitlementFreshness,
        override val token: UntrustedEntitlementJws,
    ) : VerifiedEntitlement()

    class Trial(
        override val installationId: String,
        override val issuedAtEpochSeconds: Long,
        override val refreshAfterEpochSeconds: Long,
        override val offlineValidUntilEpochSeconds: Long,
        val trialExpiresAtEpochSeconds: Long,
        override val freshness: EntitlementFreshness,
        override val token: UntrustedEntitlementJws,
    ) : VerifiedEntitlement()

    final override fun toString(): String = "VerifiedEntitlement([redacted])"
}
