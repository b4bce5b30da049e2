/*
 * Describes each state a licensing gate can report as one sealed hierarchy, so an exhaustive when
 * must handle every case. Most states are singleton objects, while the others carry countdown
 * seconds, retry or failure flags, a storage origin, or the granted access kind and source.
 */
package com.melsazo.app.shared.license

sealed interface LicensingGateState {
    data object Resolving : LicensingGateState
    data object ActivationPreparing : LicensingGateState
    /**
     * A plain class rather than a data class, so equality is by identity and no generated toString
     * or component function exposes displayCode.
     */
    class ActivationCodeAvailable(val displayCode: String, val remainingSeconds: Long) : LicensingGateState {
        // The activation code is kept out of string output such as logs.
        override fun toString(): String = "ActivationCodeAvailable([redacted], remainingSeconds=$remainingSeconds)"
    }
    data object ActivationCodeExpired : LicensingGateState
    data object ActivationCodeRetry : LicensingGateState
    data object ActivationRequired : LicensingGateState
    data class ActivationRateLimited(val remainingSeconds: Long) : LicensingGateState
    data object CheckingAgain : LicensingGateState
    data object NetworkRequired : LicensingGateState
    data class RecoverableError(val retryDeferred: Boolean) : LicensingGateState
    data class UnauthorizedInstallation(val checkFailed: Boolean = false) : LicensingGateState
    data object InvalidEntitlement : LicensingGateState
    /**
     * Both flags default to false, so only origin must be given.
     */
    data class StorageFailure(
        val origin: LicensingStorageOrigin,
        val resetAvailable: Boolean = false,
        val repairFailed: Boolean = false
    ) : LicensingGateState
    data object Repairing : LicensingGateState
    data object ResetConfirmation : LicensingGateState
    data object Resetting : LicensingGateState
    data class Access(val kind: LicensedAccessKind, val source: LicensedAccessSource) : LicensingGateState
}
