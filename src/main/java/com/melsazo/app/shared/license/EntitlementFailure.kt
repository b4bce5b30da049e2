/*
 * Each constant is a single reason carried by EntitlementVerification.Invalid when verifying an
 * entitlement fails.
 */
package com.melsazo.app.shared.license

public enum class EntitlementFailure {
    MalformedJws,
    InvalidHeader,
    UnknownKeyId,
    InvalidSignature,
    InvalidClaims,
    InvalidIssuer,
    InvalidAudience,
    InstallationMismatch,
    InvalidProduct,
    UnsupportedEntitlementType,
    InactiveEntitlement,
    MissingPlaybackFeature,
    InvalidTemporalClaims,
    FutureIssuedAt,
    TrialExpired,
    ExpiredOfflineWindow,
}
