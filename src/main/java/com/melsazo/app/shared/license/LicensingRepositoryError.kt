/*
 * Repository failures: identity or entitlement storage being unavailable, an invalid entitlement
 * with its reason, or an HTTP error paired with a server time that may be null.
 */
package com.melsazo.app.shared.license

sealed interface LicensingRepositoryError {
    data object IdentityStorageUnavailable : LicensingRepositoryError
    data object EntitlementStorageUnavailable : LicensingRepositoryError
    data class InvalidEntitlement(val reason: EntitlementFailure) : LicensingRepositoryError
    data class Http(
        val reason: LicensingHttpError,
        val serverTime: ServerTimeReference?,
    ) : LicensingRepositoryError
}
