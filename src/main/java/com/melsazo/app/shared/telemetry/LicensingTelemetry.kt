/*
 * Turns a licensing gate state into a telemetry licensing-resolution record, or into null while
 * the state is still in progress. Access states become lifetime or trial records. Every blocked
 * state goes through denied, which keeps authority, license type and reason fixed and varies only
 * the forge state and the offline flag. Transitional states produce no record, so only settled
 * outcomes are reported.
 */
package com.melsazo.app.shared.telemetry

import com.melsazo.app.shared.license.LicensedAccessKind
import com.melsazo.app.shared.license.LicensedAccessSource
import com.melsazo.app.shared.license.LicensingGateState
import com.melsazo.app.shared.license.LicensingStorageOrigin

internal fun licensingTelemetry(state: LicensingGateState): TelemetryData.LicensingResolution? =
    when (state) {
        is LicensingGateState.Access -> {
            // Any source other than Online counts as offline. A cached lifetime grant, for
            // example, reports OfflineValid with reason LifetimeCached instead of Lifetime with
            // LifetimeOnline.
            val offline = state.source != LicensedAccessSource.Online
            when (state.kind) {
                LicensedAccessKind.Lifetime -> TelemetryData.LicensingResolution(
                    if (offline) TelemetryForgeState.OfflineValid else TelemetryForgeState.Lifetime,
                    TelemetryAuthority.Lifetime,
                    TelemetryLicenseType.Lifetime,
                    isOffline = offline,
                    reason = if (offline) TelemetryLicenseReason.LifetimeCached
                    else TelemetryLicenseReason.LifetimeOnline,
                )
                LicensedAccessKind.Trial -> TelemetryData.LicensingResolution(
                    if (offline) TelemetryForgeState.OfflineValid else TelemetryForgeState.Trial,
                    TelemetryAuthority.Trial,
                    TelemetryLicenseType.Trial,
                    isOffline = offline,
                    reason = if (offline) TelemetryLicenseReason.TrialCached
                    else TelemetryLicenseReason.TrialOnline,
                )
            }
        }
        // Both states report forge state None. The UnauthorizedInstallation payload is not used.
        LicensingGateState.ActivationRequired,
        is LicensingGateState.UnauthorizedInstallation -> denied(TelemetryForgeState.None)
        LicensingGateState.InvalidEntitlement -> denied(TelemetryForgeState.Invalid)
        // This is the only denied state that is flagged offline.
        LicensingGateState.NetworkRequired -> denied(TelemetryForgeState.Unknown, offline = true)
        is LicensingGateState.StorageFailure -> denied(
            if (state.origin == LicensingStorageOrigin.Identity) TelemetryForgeState.IdentityUnavailable
            else TelemetryForgeState.Unknown
        )
        is LicensingGateState.RecoverableError -> denied(TelemetryForgeState.ServiceUnavailable)
        // Resolving, activation, checking, repairing and reset states return null.
        LicensingGateState.Resolving,
        LicensingGateState.ActivationPreparing,
        is LicensingGateState.ActivationCodeAvailable,
        LicensingGateState.ActivationCodeExpired,
        LicensingGateState.ActivationCodeRetry,
        is LicensingGateState.ActivationRateLimited,
        LicensingGateState.CheckingAgain,
        LicensingGateState.Repairing,
        LicensingGateState.ResetConfirmation,
        LicensingGateState.Resetting -> null
    }

/**
 * Authority is always Denied, the type is always None and the reason is always NoValidSource.
 * Offline defaults to false.
 */
private fun denied(state: TelemetryForgeState, offline: Boolean = false) =
    TelemetryData.LicensingResolution(
        state,
        TelemetryAuthority.Denied,
        TelemetryLicenseType.None,
        offline,
        TelemetryLicenseReason.NoValidSource,
    )
