/*
 * Drives the licensing flow for this installation: each public call first gets the installation
 * identity from the store, calls the licensing API, and turns the API result into a repository
 * result. Registration and refresh both pass through resolve, which maps HTTP failures to Http
 * errors, checks any entitlement candidate against the identity id and the server time, and saves
 * a valid one before reporting success. Each server time that comes back is paired with the local
 * elapsed-realtime reading at the moment it is handled. Diagnostics events mark the stages of
 * registration and resolution, and cancellation is rethrown wherever other exceptions are
 * swallowed.
 */
package com.melsazo.app.shared.license

import java.util.concurrent.CancellationException

/** Orchestrates identity, registration, refresh, activation, and entitlement persistence. */
class LicensingRepository(
    private val identities: InstallationIdentityStore,
    private val signals: TrialDeviceSignalProvider,
    private val platforms: LicensingPlatformProvider,
    private val versions: AppVersionProvider,
    private val api: LicensingApi,
    private val verifier: EntitlementVerifier,
    private val entitlements: EntitlementStore,
    private val clock: LicensingClock,
    private val diagnostics: LicensingDiagnostics = LicensingDiagnostics.None
) {
    /** Registers the installation, retrying without the device signal when only that signal fails validation. */
    suspend fun registerCurrentInstallation(): LicensingRepositoryResult<InstallationResolution> {
        diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.RegisterStart))
        // Any exception from the identity store becomes IdentityStorageUnavailable, and
        // registration stops before any API call is made.
        val identity = identityOrFailure() ?: run {
            diagnostics.record(LicensingDiagnosticEvent.RegisterError(LicensingRegisterErrorCategory.IdentityStorage))
            return LicensingRepositoryResult.Failure(LicensingRepositoryError.IdentityStorageUnavailable)
        }
        // A failing signal read is not fatal: registration goes ahead with a null signal, while
        // CancellationException is rethrown so coroutine cancellation still propagates.
        val deviceSignal = try {
            signals.readForRegistration()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        diagnostics.record(LicensingDiagnosticEvent.Stage(
            if (deviceSignal == null) LicensingDiagnosticStage.RegisterWithoutDeviceSignal
            else LicensingDiagnosticStage.RegisterWithDeviceSignal
        ))
        val platform = platforms.platform()
        val appVersion = versions.versionName()
        val request = RegistrationRequest(identity, platform, appVersion, deviceSignal)
        diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.RegisterRequestReady))
        var result = api.register(request)
        // Only a ValidationFailed failure can lead to a retry; a success or any other error gives
        // null here, so the first result is kept.
        val validation = (result as? LicensingApiResult.Failure)?.error as? LicensingHttpError.ValidationFailed
        // The retry happens at most once, and only when a signal was actually sent and the server
        // reports that the signal alone failed validation; the second result then replaces the
        // first, whatever it is.
        if (deviceSignal != null && validation?.trialDeviceSignalOnly == true) {
            diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.RegisterWithoutDeviceSignal))
            result = api.register(RegistrationRequest(identity, platform, appVersion, null))
        }
        // The also block records success or the error category and returns the resolved result
        // unchanged.
        return resolve(identity, result).also { resolved ->
            when (resolved) {
                is LicensingRepositoryResult.Success -> {
                    diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.RegisterSuccess))
                }
                is LicensingRepositoryResult.Failure -> {
                    diagnostics.record(LicensingDiagnosticEvent.RegisterError(resolved.error.diagnosticCategory()))
                }
            }
        }
    }

    /** Refreshes server state; a failed request leaves the stored entitlement untouched. */
    suspend fun refreshCurrentEntitlement(): LicensingRepositoryResult<InstallationResolution> {
        val identity = identityOrFailure() ?: return LicensingRepositoryResult.Failure(
            LicensingRepositoryError.IdentityStorageUnavailable
        )
        return resolve(identity, api.refresh(identity))
    }
    /**
     * Asks for an activation code for this identity; nothing is verified or stored here, and the
     * server response is only wrapped with a time reference.
     */
    suspend fun requestActivationCode(): LicensingRepositoryResult<ActivationCode> {
        val identity = identityOrFailure() ?: return LicensingRepositoryResult.Failure(
            LicensingRepositoryError.IdentityStorageUnavailable
        )
        return when (val result = api.requestActivationCode(identity)) {
            is LicensingApiResult.Success -> LicensingRepositoryResult.Success(
                ActivationCode(result.value, reference(result.value.serverTimeEpochMillis))
            )
            is LicensingApiResult.Failure -> LicensingRepositoryResult.Failure(
                LicensingRepositoryError.Http(result.error, result.serverTimeEpochMillis?.let(::reference))
            )
        }
    }

    /**
     * Returns null instead of throwing, so each caller can map the failure to
     * IdentityStorageUnavailable itself.
     */
    private suspend fun identityOrFailure(): InstallationIdentity? =
        try {
            identities.getOrCreate()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    private suspend fun resolve(
        identity: InstallationIdentity,
        response: LicensingApiResult<InstallationResponse>
    ): LicensingRepositoryResult<InstallationResolution> {
        // A failed response returns early, and its time reference is built only when the failure
        // carries a server time.
        val installation = when (response) {
            is LicensingApiResult.Success -> response.value
            is LicensingApiResult.Failure -> return LicensingRepositoryResult.Failure(
                LicensingRepositoryError.Http(
                    response.error,
                    response.serverTimeEpochMillis?.let(::reference)
                )
            )
        }
        val reference = reference(installation.serverTimeEpochMillis)
        // A response with no entitlement candidate is still a success with a null entitlement, and
        // the stored entitlement is not touched.
        val entitlement = installation.entitlementCandidate ?: run {
            diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.EntitlementAbsent))
            return LicensingRepositoryResult.Success(
                InstallationResolution(installation.created, installation.trial, null, reference)
            )
        }
        diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.EntitlementPresent))
        // Verification is given the server time from the response, not a local clock reading.
        return when (val verified = verifier.verify(entitlement, identity.id, installation.serverTimeEpochMillis)) {
            is EntitlementVerification.Invalid -> {
                diagnostics.record(LicensingDiagnosticEvent.EntitlementVerifyFailure(verified.reason))
                LicensingRepositoryResult.Failure(LicensingRepositoryError.InvalidEntitlement(verified.reason))
            }
            is EntitlementVerification.Valid -> {
                diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.EntitlementVerifySuccess))
                // If saving throws, an entitlement that has already been verified is reported as
                // EntitlementStorageUnavailable, so success is returned only after the save
                // completes.
                try {
                    entitlements.saveVerified(verified.entitlement)
                    diagnostics.record(LicensingDiagnosticEvent.Stage(LicensingDiagnosticStage.EntitlementStored))
                    LicensingRepositoryResult.Success(
                        InstallationResolution(installation.created, installation.trial, verified.entitlement, reference)
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    LicensingRepositoryResult.Failure(LicensingRepositoryError.EntitlementStorageUnavailable)
                }
            }
        }
    }

    /**
     * The elapsed reading is taken when this is called, so each pair records the local time at
     * which the response was handled, not when the request was sent.
     */
    private fun reference(serverMillis: Long) = ServerTimeReference(
        serverEpochMillis = serverMillis,
        observedElapsedRealtimeMillis = clock.elapsedRealtimeMillis()
    )
}
