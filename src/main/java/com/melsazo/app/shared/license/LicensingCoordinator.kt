package com.melsazo.app.shared.license

import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Rounds up and never shows zero: 0 ms gives 1 hour, 86,400,001 ms gives 2 days.
 */
internal fun computeTrialRemaining(remainingMillis: Long): TrialRemaining {
    val clamped = remainingMillis.coerceAtLeast(1L)
    if (clamped < 86_400_000L) {
        val unit = 3_600_000L
        return TrialRemaining((clamped - 1L) / unit + 1L, TrialRemainingUnit.Hours)
    }
    val unit = 86_400_000L
    return TrialRemaining((clamped - 1L) / unit + 1L, TrialRemainingUnit.Days)
}

internal fun trialRemainingText(remainingMillis: Long): String =
    computeTrialRemaining(remainingMillis).text

/**
 * Holds the licensing gate's state and runs the licensing checks while the activity is in the
 * foreground. Access comes only from a VerifiedEntitlement, one the repository verified in the
 * service's answer or the stored one verified again here at trusted time; the unsigned trial
 * snapshot of an answer never opens the gate. The gate's buttons queue requests that
 * runForeground carries out one at a time.
 */
class LicensingCoordinator(
    private val identityStore: InstallationIdentityStore,
    private val entitlementStore: EntitlementStore,
    private val verifier: EntitlementVerifier,
    private val repository: LicensingRepository,
    private val trustedTimeStore: TrustedTimeStore,
    private val recoveryStore: LicensingRecoveryStore,
    private val timePolicy: LicensingTimePolicy,
    private val clock: LicensingClock,
    private val diagnostics: LicensingDiagnostics = LicensingDiagnostics.None,
) {
    private val mutableState = MutableStateFlow<LicensingGateState>(LicensingGateState.Resolving)
    val state: StateFlow<LicensingGateState> = mutableState.asStateFlow()

    private val mutableTrialRemaining = MutableStateFlow<TrialRemaining?>(null)
    /** Set only while a trial entitlement grants access. */
    val trialRemainingValue: StateFlow<TrialRemaining?> = mutableTrialRemaining.asStateFlow()

    private val mutableUnlock = MutableStateFlow<TrialUnlockState?>(null)
    /** The unlock dialog over trial access; null while it is closed. */
    val unlock: StateFlow<TrialUnlockState?> = mutableUnlock.asStateFlow()

    private val commands = Channel<Command>(Channel.UNLIMITED)
    private var anchor: TrustedTimeAnchor? = null
    /** The entitlement behind the current Access state. */
    private var granted: VerifiedEntitlement? = null
    /** The state the reset confirmation was opened from, restored when it is cancelled. */
    private var beforeResetConfirmation: LicensingGateState? = null

    /**
     * Resolves access, then carries out the gate's requests until cancelled. While access is
     * granted it checks again every hour, so an entitlement that ends closes the gate.
     */
    suspend fun runForeground() {
        // Requests queued while no run was active came from a screen that is gone.
        while (commands.tryReceive().isSuccess) Unit
        var next: Command? = Command.Resolve
        while (true) {
            val command = next ?: if (state.value is LicensingGateState.Access) {
                pause(ACCESS_RECHECK_MILLIS) ?: Command.Resolve
            } else {
                commands.receive()
            }
            next = handle(command)
        }
    }

    /**
     * Before the activity comes back to the foreground, verifies the granted entitlement again at
     * trusted time and closes the gate at once if it no longer holds.
     */
    fun recheckBeforeForeground() {
        val entitlement = granted ?: return
        val time = timePolicy.now(anchor)
        val valid = time is EffectiveLicensingTime.Known && !held(entitlement) &&
            verifier.verify(entitlement.token, entitlement.installationId, time.epochMillis) is EntitlementVerification.Valid
        if (valid) {
            updateTrialRemaining(entitlement, time.epochMillis)
        } else {
            revoke()
            show(LicensingGateState.Resolving)
        }
    }

    /** An unexpected failure of the run denies access; Retry starts again. */
    fun failClosed() {
        revoke()
        show(LicensingGateState.RecoverableError(retryDeferred = false))
    }

    fun requestRetry() {
        record(LicensingDiagnosticStage.RetryRequested)
        commands.trySend(Command.Resolve)
    }

    /** Generate code or Retry, on the gate or in the unlock dialog. */
    fun requestActivationCode() {
        record(LicensingDiagnosticStage.ActivationRetryRequested)
        commands.trySend(Command.ActivationCode)
    }

    fun requestCheckAgain() {
        commands.trySend(Command.CheckAgain)
    }

    fun requestRepair() {
        commands.trySend(Command.Repair)
    }

    fun requestResetConfirmation() {
        record(LicensingDiagnosticStage.RecoveryResetConfirmation)
        val current = state.value
        show(LicensingGateState.ResetConfirmation)
        beforeResetConfirmation = current
    }

    fun cancelResetConfirmation() {
        val previous = beforeResetConfirmation ?: return
        show(previous)
    }

    fun confirmResetActivation() {
        if (state.value == LicensingGateState.ResetConfirmation) commands.trySend(Command.ConfirmReset)
    }

    fun openTrialUnlock() {
        commands.trySend(Command.OpenUnlock)
    }

    /** Closes the dialog at once; the queued request ends its code polling. */
    fun closeTrialUnlock() {
        mutableUnlock.value = null
        commands.trySend(Command.CloseUnlock)
    }

    private suspend fun handle(command: Command): Command? = try {
        when (command) {
            Command.Resolve -> resolve()
            Command.ActivationCode -> when {
                state.value !is LicensingGateState.Access -> activate(forUnlock = false)
                mutableUnlock.value != null -> activate(forUnlock = true)
                else -> null
            }
            Command.OpenUnlock -> if ((state.value as? LicensingGateState.Access)?.kind == LicensedAccessKind.Trial) {
                mutableUnlock.value = TrialUnlockState.Preparing
                activate(forUnlock = true)
            } else {
                null
            }
            // The dialog is already closed; the request only ends the wait of its flow.
            Command.CloseUnlock -> null
            Command.CheckAgain -> checkAgain()
            Command.Repair -> repair()
            Command.ConfirmReset -> reset()
        }
    } catch (failure: StorageUnavailable) {
        revoke()
        show(LicensingGateState.StorageFailure(failure.origin))
        null
    }

    private suspend fun resolve(): Command? {
        record(LicensingDiagnosticStage.StartupBegin)
        if (state.value !is LicensingGateState.Access) show(LicensingGateState.Resolving)
        val barrier = stored(LicensingStorageOrigin.Recovery) {
            if (recoveryStore.isResetPending()) {
                record(LicensingDiagnosticStage.RecoveryPendingResetResumed)
                recoveryStore.completePendingReset()
                record(LicensingDiagnosticStage.RecoveryResetCompleted)
            }
            recoveryStore.hasUnauthorizedBarrier()
        }
        // The service refused this installation: only Check again or a reset lifts that.
        if (barrier) {
            revoke()
            show(LicensingGateState.UnauthorizedInstallation())
            return null
        }
        val identity = stored(LicensingStorageOrigin.Identity) { identityStore.getOrCreate() }
        record(LicensingDiagnosticStage.StartupIdentityReady)
        anchor = stored(LicensingStorageOrigin.TrustedTime) { trustedTimeStore.read() }
        val candidate = stored(LicensingStorageOrigin.Entitlement) { entitlementStore.readCandidate() }
        if (candidate == null) {
            record(LicensingDiagnosticStage.StartupNoCachedEntitlement)
            record(LicensingDiagnosticStage.StartupRegisterRequired)
            return online(repository.registerCurrentInstallation())
        }
        val time = timePolicy.now(anchor)
        if (time is EffectiveLicensingTime.Known) {
            when (val verified = verifier.verify(candidate, identity.id, time.epochMillis)) {
                is EntitlementVerification.Valid -> if (!held(verified.entitlement)) {
                    raiseHighWater(time.epochMillis)
                    grant(verified.entitlement, LicensedAccessSource.Cached, time.epochMillis)
                    if (verified.entitlement.freshness == EntitlementFreshness.BeforeRefresh) return null
                }
                is EntitlementVerification.Invalid ->
                    diagnostics.record(LicensingDiagnosticEvent.EntitlementVerifyFailure(verified.reason))
            }
        } else {
            diagnostics.record(LicensingDiagnosticEvent.TrustedTimeError(LicensingTrustedTimeErrorCategory.Clock))
        }
        return online(repository.refreshCurrentEntitlement())
    }

    private suspend fun online(result: LicensingRepositoryResult<InstallationResolution>): Command? = when (result) {
        is LicensingRepositoryResult.Success -> accept(result.value)
        is LicensingRepositoryResult.Failure -> refused(result.error)
    }

    /**
     * The service's answer is authoritative: it sets trusted time and its hold, and only its
     * verified entitlement grants access. Without one, an activation code is requested.
     */
    private suspend fun accept(resolution: InstallationResolution): Command? {
        val entitlement = resolution.entitlement
        val expired = entitlement == null && resolution.trial.status == TrialStatus.Expired
        saveAnchor(resolution.serverTime, if (expired) AuthoritativeAccessHold.TrialExpired else null)
        if (entitlement == null) {
            revoke()
            show(LicensingGateState.ActivationRequired)
            return Command.ActivationCode
        }
        grant(entitlement, LicensedAccessSource.Online, resolution.serverTime.serverEpochMillis)
        return null
    }

    private suspend fun refused(error: LicensingRepositoryError): Command? {
        val unauthorized = (error as? LicensingRepositoryError.Http)?.reason == LicensingHttpError.UnauthorizedInstallation
        // Access from the stored entitlement stays while the service can't be asked; only its
        // refusal of the installation ends it.
        if (state.value is LicensingGateState.Access && error is LicensingRepositoryError.Http && !unauthorized) return null
        revoke()
        val http = error as? LicensingRepositoryError.Http
        val limit = http?.reason as? LicensingHttpError.RateLimited
        if (limit != null) {
            // No button: the check runs again by itself once the wait is over.
            show(LicensingGateState.RecoverableError(retryDeferred = true))
            return pause(retryAfterSeconds(limit.retryAfter, http.serverTime) * 1_000L) ?: Command.Resolve
        }
        show(
            when (error) {
                LicensingRepositoryError.IdentityStorageUnavailable -> LicensingGateState.StorageFailure(LicensingStorageOrigin.Identity)
                LicensingRepositoryError.EntitlementStorageUnavailable -> LicensingGateState.StorageFailure(LicensingStorageOrigin.Entitlement)
                is LicensingRepositoryError.InvalidEntitlement -> LicensingGateState.InvalidEntitlement
                is LicensingRepositoryError.Http -> when (error.reason) {
                    LicensingHttpError.UnauthorizedInstallation -> {
                        stored(LicensingStorageOrigin.Recovery) { recoveryStore.markUnauthorizedBarrier() }
                        error.serverTime?.let { saveAnchor(it, AuthoritativeAccessHold.UnauthorizedInstallation) }
                        LicensingGateState.UnauthorizedInstallation()
                    }
                    LicensingHttpError.TransportError -> LicensingGateState.NetworkRequired
                    else -> LicensingGateState.RecoverableError(retryDeferred = false)
                }
            },
        )
        return null
    }

    /**
     * Requests a code, shows it with its countdown and polls the service until an entitlement
     * arrives or the code expires. In the unlock dialog only a lifetime entitlement ends it.
     */
    private suspend fun activate(forUnlock: Boolean): Command? {
        if (!showActivation(forUnlock, LicensingGateState.ActivationPreparing, TrialUnlockState.Preparing)) return null
        record(LicensingDiagnosticStage.ActivationCodeRequest)
        val code = when (val result = repository.requestActivationCode()) {
            is LicensingRepositoryResult.Success -> result.value
            is LicensingRepositoryResult.Failure -> return activationRefused(forUnlock, result.error)
        }
        record(LicensingDiagnosticStage.ActivationCodeReady)
        record(LicensingDiagnosticStage.ActivationPollStarted)
        var seconds = 0
        while (true) {
            val now = code.serverTime.estimatedNowMillis(clock)
            val left = if (now == null) 0L else (code.expiresAtEpochMillis - now + 999L) / 1_000L
            if (left <= 0L) {
                record(LicensingDiagnosticStage.ActivationPollStopped)
                record(LicensingDiagnosticStage.ActivationCodeExpired)
                showActivation(forUnlock, LicensingGateState.ActivationCodeExpired, TrialUnlockState.CodeExpired)
                return null
            }
            val shown = showActivation(
                forUnlock,
                LicensingGateState.ActivationCodeAvailable(code.displayCode, left),
                TrialUnlockState.CodeAvailable(code.displayCode, left),
            )
            val interruption = if (shown) pause(1_000L) else Command.CloseUnlock
            if (interruption != null) {
                record(LicensingDiagnosticStage.ActivationPollStopped)
                return interruption
            }
            if (++seconds % ACTIVATION_POLL_SECONDS != 0) continue
            val resolution = (repository.refreshCurrentEntitlement() as? LicensingRepositoryResult.Success)?.value
            val entitlement = resolution?.entitlement
            if (resolution == null || entitlement == null || (forUnlock && entitlement !is VerifiedEntitlement.Lifetime)) {
                record(LicensingDiagnosticStage.ActivationPollNoEntitlement)
                continue
            }
            record(LicensingDiagnosticStage.ActivationPollEntitlement)
            record(LicensingDiagnosticStage.ActivationPollStopped)
            if (entitlement is VerifiedEntitlement.Lifetime) record(LicensingDiagnosticStage.ActivationLifetimeGranted)
            return accept(resolution)
        }
    }

    /**
     * A refused code request offers Retry; a rate limit counts down and then asks again by itself.
     */
    private suspend fun activationRefused(forUnlock: Boolean, error: LicensingRepositoryError): Command? {
        val http = error as? LicensingRepositoryError.Http
        val limit = http?.reason as? LicensingHttpError.RateLimited
        if (limit == null) {
            showActivation(forUnlock, LicensingGateState.ActivationCodeRetry, TrialUnlockState.Retry)
            return null
        }
        val until = clock.elapsedRealtimeMillis() + retryAfterSeconds(limit.retryAfter, http.serverTime) * 1_000L
        while (true) {
            val left = (until - clock.elapsedRealtimeMillis() + 999L) / 1_000L
            if (left <= 0L) return Command.ActivationCode
            if (!showActivation(forUnlock, LicensingGateState.ActivationRateLimited(left), TrialUnlockState.RateLimited(left))) return null
            pause(1_000L)?.let { return it }
        }
    }

    /** Shows an activation step on the gate, or in the dialog while it is still open. */
    private fun showActivation(forUnlock: Boolean, gate: LicensingGateState, dialog: TrialUnlockState): Boolean {
        if (!forUnlock) {
            show(gate)
        } else {
            if (mutableUnlock.value == null) return false
            mutableUnlock.value = dialog
        }
        return true
    }

    private suspend fun checkAgain(): Command? {
        show(LicensingGateState.CheckingAgain)
        record(LicensingDiagnosticStage.RecoveryCheckAgain)
        return when (val result = repository.refreshCurrentEntitlement()) {
            is LicensingRepositoryResult.Success -> {
                stored(LicensingStorageOrigin.Recovery) { recoveryStore.clearUnauthorizedBarrier() }
                accept(result.value)
            }
            is LicensingRepositoryResult.Failure -> {
                show(LicensingGateState.UnauthorizedInstallation(checkFailed = true))
                null
            }
        }
    }

    /**
     * Replaces unreadable stored data with the service's answer: the repository stores its
     * entitlement and accept its trusted time.
     */
    private suspend fun repair(): Command? {
        val failure = state.value as? LicensingGateState.StorageFailure ?: return null
        show(LicensingGateState.Repairing)
        record(LicensingDiagnosticStage.RecoveryRepairStart)
        return when (val result = repository.refreshCurrentEntitlement()) {
            is LicensingRepositoryResult.Success -> {
                record(LicensingDiagnosticStage.RecoveryRepairSuccess)
                accept(result.value)
            }
            is LicensingRepositoryResult.Failure -> {
                val category = when (result.error) {
                    LicensingRepositoryError.IdentityStorageUnavailable -> LicensingRecoveryFailureCategory.Identity
                    LicensingRepositoryError.EntitlementStorageUnavailable -> LicensingRecoveryFailureCategory.Storage
                    is LicensingRepositoryError.InvalidEntitlement -> LicensingRecoveryFailureCategory.InvalidEntitlement
                    is LicensingRepositoryError.Http -> LicensingRecoveryFailureCategory.Network
                }
                diagnostics.record(LicensingDiagnosticEvent.RecoveryFailure(category))
                show(LicensingGateState.StorageFailure(failure.origin, resetAvailable = true, repairFailed = true))
                null
            }
        }
    }

    /**
     * Deletes the identity, entitlement and trusted time, then registers anew. The pending mark
     * makes the next run finish a reset that stopped half way.
     */
    private suspend fun reset(): Command? {
        show(LicensingGateState.Resetting)
        record(LicensingDiagnosticStage.RecoveryResetStarted)
        revoke()
        stored(LicensingStorageOrigin.Recovery) {
            recoveryStore.markConfirmedResetPending()
            recoveryStore.completePendingReset()
        }
        anchor = null
        record(LicensingDiagnosticStage.RecoveryResetCompleted)
        return Command.Resolve
    }

    private fun grant(entitlement: VerifiedEntitlement, source: LicensedAccessSource, nowMillis: Long) {
        granted = entitlement
        updateTrialRemaining(entitlement, nowMillis)
        val kind = when (entitlement) {
            is VerifiedEntitlement.Lifetime -> LicensedAccessKind.Lifetime
            is VerifiedEntitlement.Trial -> LicensedAccessKind.Trial
        }
        if (kind == LicensedAccessKind.Lifetime) mutableUnlock.value = null
        show(LicensingGateState.Access(kind, source))
    }

    private fun updateTrialRemaining(entitlement: VerifiedEntitlement, nowMillis: Long) {
        mutableTrialRemaining.value = (entitlement as? VerifiedEntitlement.Trial)
            ?.let { computeTrialRemaining(it.trialExpiresAtEpochSeconds * 1_000L - nowMillis) }
    }

    private fun revoke() {
        granted = null
        mutableTrialRemaining.value = null
        mutableUnlock.value = null
    }

    private fun show(state: LicensingGateState) {
        beforeResetConfirmation = null
        mutableState.value = state
    }

    /** A hold from the service's last answer keeps the stored entitlement from granting access. */
    private fun held(entitlement: VerifiedEntitlement): Boolean = when (anchor?.hold) {
        AuthoritativeAccessHold.UnauthorizedInstallation -> true
        AuthoritativeAccessHold.TrialExpired -> entitlement is VerifiedEntitlement.Trial
        null -> false
    }

    private suspend fun saveAnchor(serverTime: ServerTimeReference, hold: AuthoritativeAccessHold?) {
        val next = timePolicy.anchorFromServer(serverTime).copy(hold = hold)
        stored(LicensingStorageOrigin.TrustedTime) { trustedTimeStore.save(next) }
        anchor = next
        record(LicensingDiagnosticStage.TrustedTimeServerTimeAccepted)
    }

    /** Keeps the trusted time from moving back behind a time already used. */
    private suspend fun raiseHighWater(nowMillis: Long) {
        val current = anchor ?: return
        if (nowMillis <= current.highWaterEpochMillis) return
        val next = current.copy(highWaterEpochMillis = nowMillis)
        stored(LicensingStorageOrigin.TrustedTime) { trustedTimeStore.save(next) }
        anchor = next
    }

    private fun retryAfterSeconds(retryAfter: RetryAfter?, serverTime: ServerTimeReference?): Long = when (retryAfter) {
        is RetryAfter.DelaySeconds -> retryAfter.seconds
        is RetryAfter.HttpDate ->
            (retryAfter.epochMillis - (serverTime?.estimatedNowMillis(clock) ?: clock.wallTimeMillis())) / 1_000L
        null -> DEFAULT_RETRY_AFTER_SECONDS
    }.coerceIn(1L, MAX_RETRY_AFTER_SECONDS)

    /** Waits, and returns early with a request from the gate. */
    private suspend fun pause(millis: Long): Command? = withTimeoutOrNull(millis) { commands.receive() }

    private suspend fun <T> stored(origin: LicensingStorageOrigin, block: suspend () -> T): T = try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        if (origin == LicensingStorageOrigin.TrustedTime) {
            diagnostics.record(LicensingDiagnosticEvent.TrustedTimeError(LicensingTrustedTimeErrorCategory.Storage))
        }
        throw StorageUnavailable(origin)
    }

    private fun record(stage: LicensingDiagnosticStage) {
        diagnostics.record(LicensingDiagnosticEvent.Stage(stage))
    }

    private class StorageUnavailable(val origin: LicensingStorageOrigin) : Exception()

    private enum class Command { Resolve, ActivationCode, OpenUnlock, CloseUnlock, CheckAgain, Repair, ConfirmReset }

    private companion object {
        const val ACCESS_RECHECK_MILLIS = 3_600_000L
        const val ACTIVATION_POLL_SECONDS = 5
        const val DEFAULT_RETRY_AFTER_SECONDS = 60L
        const val MAX_RETRY_AFTER_SECONDS = 86_400L
    }
}
