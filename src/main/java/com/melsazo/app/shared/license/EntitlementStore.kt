/*
 * Reads a candidate JWS that is not yet trusted; only an entitlement that has passed verification
 * can be saved.
 */
package com.melsazo.app.shared.license

public interface EntitlementStore {
    public suspend fun readCandidate(): UntrustedEntitlementJws?

    public suspend fun saveVerified(entitlement: VerifiedEntitlement): Unit
}
