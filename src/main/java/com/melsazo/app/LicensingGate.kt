/*
 * Maps a licensing gate state onto a full-screen composable. Only the Access state renders the app
 * content, with a footer status derived from the access kind; every other state shows a splash,
 * loading, blocked, activation-code or recovery screen tied to the matching callback. During trial
 * access, a non-null unlock state adds a full-width dialog that reuses the same activation
 * screens. Blocked screens go through one helper that supplies a default label and asks for focus
 * only when an action exists. TvAppSessionContent ties a session to its place in the composition
 * and reports it to the caller.
 */
package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.melsazo.app.shared.license.LicensedAccessKind
import com.melsazo.app.shared.license.LicensingGateState
import com.melsazo.app.shared.license.LicensingStorageOrigin
import com.melsazo.app.shared.license.TrialUnlockState

/**
 * The caller recomposes this with each new state. Optional callbacks that are null either leave a
 * blocked screen with no action, or fall back to an empty lambda on recovery screens.
 */
@Composable
fun LicensingGate(
    state: LicensingGateState,
    onRetry: (() -> Unit)?,
    onActivate: (() -> Unit)?,
    onCheckAgain: (() -> Unit)? = null,
    onRepair: (() -> Unit)? = null,
    onShowResetConfirmation: (() -> Unit)? = null,
    onCancelReset: (() -> Unit)? = null,
    onConfirmReset: (() -> Unit)? = null,
    trialRemainingText: String? = null,
    unlockState: TrialUnlockState? = null,
    onCloseUnlock: (() -> Unit)? = null,
    content: @Composable (LicenseHomePresentation) -> Unit
) {
    // Back is intercepted on every non-Access screen so it cannot leave the gate. Only the reset
    // confirmation reacts, by cancelling the reset; on all other gated screens the press is
    // swallowed.
    BackHandler(enabled = state !is LicensingGateState.Access) {
        if (state == LicensingGateState.ResetConfirmation) onCancelReset?.invoke()
    }
    when (state) {
        is LicensingGateState.Access -> {
            val presentation = LicenseHomePresentation(
                footerStatus = when (state.kind) {
                    // Lifetime access maps to Licensed and Trial maps to Trial; the when has no
                    // else, so a new access kind must be added here.
                    LicensedAccessKind.Lifetime -> LicenseFooterStatus.Licensed
                    LicensedAccessKind.Trial -> LicenseFooterStatus.Trial
                },
                trialRemainingText = trialRemainingText.takeIf { state.kind == LicensedAccessKind.Trial }
            )
            content(presentation)
            // The unlock dialog appears only when access is a trial and an unlock flow is active.
            // Under lifetime access, a leftover unlock state is ignored.
            if (state.kind == LicensedAccessKind.Trial && unlockState != null) {
                // Dismissing the dialog calls onCloseUnlock when it is set. Turning off the
                // platform default width lets the activation screens fill the window.
                Dialog(
                    onDismissRequest = { onCloseUnlock?.invoke() },
                    properties = DialogProperties(
                        usePlatformDefaultWidth = false
                    )
                ) {
                    when (unlockState) {
                        // Preparing uses the same loading screen and text as ActivationPreparing
                        // outside the dialog.
                        TrialUnlockState.Preparing -> ForgeCinematicBrandLoading(stringResource(R.string.lic_preparing_code), Modifier.fillMaxSize())
                        is TrialUnlockState.CodeAvailable -> ForgeTvActivationCodeState(
                            displayCode = unlockState.displayCode,
                            remainingSeconds = unlockState.remainingSeconds
                        )
                        // Expired and Retry both call onActivate to request a fresh code, but
                        // Retry uses the trial-specific unavailable message.
                        TrialUnlockState.CodeExpired -> LicensingBlockedState(
                            title = stringResource(R.string.lic_code_expired_title),
                            message = stringResource(R.string.lic_code_expired_message),
                            actionLabel = stringResource(R.string.lic_generate_code),
                            onAction = onActivate
                        )
                        TrialUnlockState.Retry -> LicensingBlockedState(
                            title = stringResource(R.string.lic_unavailable_title),
                            message = stringResource(R.string.lic_unavailable_trial_message),
                            actionLabel = stringResource(R.string.action_retry),
                            onAction = onActivate
                        )
                        is TrialUnlockState.RateLimited -> LicensingBlockedState(
                            title = stringResource(R.string.lic_please_wait),
                            message = rateLimitedMessage(unlockState.remainingSeconds),
                            actionLabel = null,
                            onAction = null
                        )
                    }
                }
            }
        }
        // Resolving shows the brand splash with no text and no actions.
        LicensingGateState.Resolving -> ForgeCinematicSplash(Modifier.fillMaxSize())
        LicensingGateState.NetworkRequired -> LicensingBlockedState(
            title = stringResource(R.string.lic_internet_required_title),
            message = stringResource(R.string.lic_internet_required_message),
            actionLabel = stringResource(R.string.action_retry),
            onAction = onRetry
        )
        // ActivationRequired and ActivationPreparing both show the preparing-code loading screen.
        LicensingGateState.ActivationRequired -> ForgeCinematicBrandLoading(stringResource(R.string.lic_preparing_code), Modifier.fillMaxSize())
        LicensingGateState.ActivationPreparing -> ForgeCinematicBrandLoading(stringResource(R.string.lic_preparing_code), Modifier.fillMaxSize())
        is LicensingGateState.ActivationCodeAvailable -> ForgeTvActivationCodeState(
            displayCode = state.displayCode,
            remainingSeconds = state.remainingSeconds
        )
        LicensingGateState.ActivationCodeExpired -> LicensingBlockedState(
            title = stringResource(R.string.lic_code_expired_title),
            message = stringResource(R.string.lic_code_expired_message),
            actionLabel = stringResource(R.string.lic_generate_code),
            onAction = onActivate
        )
        // Uses the code-specific unavailable message, unlike the trial dialog's Retry case.
        LicensingGateState.ActivationCodeRetry -> LicensingBlockedState(
            title = stringResource(R.string.lic_unavailable_title),
            message = stringResource(R.string.lic_unavailable_code_message),
            actionLabel = stringResource(R.string.action_retry),
            onAction = onActivate
        )
        is LicensingGateState.ActivationRateLimited -> LicensingBlockedState(
            title = stringResource(R.string.lic_please_wait),
            message = rateLimitedMessage(state.remainingSeconds),
            actionLabel = null,
            onAction = null
        )
        is LicensingGateState.UnauthorizedInstallation -> ForgeTvRecoveryState(
            title = stringResource(R.string.lic_recovery_title),
            message = stringResource(
                if (state.checkFailed) R.string.lic_unverified_message
                else R.string.lic_unauthorized_message
            ),
            actionLabel = stringResource(R.string.lic_check_again),
            onAction = onCheckAgain ?: {},
            secondaryLabel = stringResource(R.string.lic_reset_activation),
            onSecondary = onShowResetConfirmation
        )
        // The label is null without onRetry, but the helper substitutes the retry label anyway.
        // The screen then has no action and requests no focus.
        LicensingGateState.InvalidEntitlement -> LicensingBlockedState(
            title = stringResource(R.string.lic_invalid_title),
            message = stringResource(R.string.lic_invalid_message),
            actionLabel = onRetry?.let { stringResource(R.string.action_retry) },
            onAction = onRetry
        )
        is LicensingGateState.StorageFailure -> ForgeTvRecoveryState(
            title = stringResource(R.string.lic_storage_title),
            message = stringResource(
                if (state.repairFailed) R.string.lic_storage_repair_failed
                else when (state.origin) {
                    // For storage failures, repairFailed takes priority over the origin. Identity,
                    // Entitlement and TrustedTime each have their own message. Any other origin
                    // picks the blocked or failed text based on resetAvailable.
                    LicensingStorageOrigin.Identity -> R.string.lic_storage_identity
                    LicensingStorageOrigin.Entitlement -> R.string.lic_storage_entitlement
                    LicensingStorageOrigin.TrustedTime -> R.string.lic_storage_trusted_time
                    else -> if (state.resetAvailable) R.string.lic_storage_recovery_blocked else R.string.lic_storage_recovery_failed
                }
            ),
            actionLabel = stringResource(
                if (state.origin == LicensingStorageOrigin.Entitlement || state.origin == LicensingStorageOrigin.TrustedTime) R.string.lic_repair_data else R.string.lic_try_again
            ),
            onAction = if (state.origin == LicensingStorageOrigin.Entitlement || state.origin == LicensingStorageOrigin.TrustedTime) onRepair ?: {} else onRetry ?: {},
            secondaryLabel = (state.resetAvailable || state.origin == LicensingStorageOrigin.Identity).let {
                // Reset is offered when resetAvailable is set or the origin is Identity. For
                // example, Identity with resetAvailable false still shows reset. The primary
                // button repairs for Entitlement or TrustedTime and retries for any other origin.
                if (it) stringResource(R.string.lic_reset_activation) else null
            },
            onSecondary = onShowResetConfirmation
        )
        // CheckingAgain, Repairing and Resetting are in-progress states. Each shows loading with
        // its own text and no actions until the caller supplies the next state.
        LicensingGateState.CheckingAgain -> ForgeCinematicBrandLoading(stringResource(R.string.lic_checking_installation), Modifier.fillMaxSize())
        LicensingGateState.Repairing -> ForgeCinematicBrandLoading(stringResource(R.string.lic_repairing), Modifier.fillMaxSize())
        LicensingGateState.Resetting -> ForgeCinematicBrandLoading(stringResource(R.string.lic_resetting), Modifier.fillMaxSize())
        // Cancel is the primary action and confirming the reset is the secondary one. The message
        // is formatted with a fixed account location argument.
        LicensingGateState.ResetConfirmation -> ForgeTvRecoveryState(
            title = stringResource(R.string.lic_reset_title),
            message = stringResource(R.string.lic_reset_message, "provider.example/account"),
            actionLabel = stringResource(R.string.action_cancel),
            onAction = onCancelReset ?: {},
            secondaryLabel = stringResource(R.string.lic_reset_activation),
            onSecondary = onConfirmReset
        )
        is LicensingGateState.RecoverableError -> LicensingBlockedState(
            title = stringResource(R.string.lic_recoverable_title),
            message = if (state.retryDeferred) stringResource(R.string.lic_recoverable_deferred) else stringResource(R.string.lic_recoverable_message),
            actionLabel = if (state.retryDeferred) null else stringResource(R.string.action_retry),
            onAction = if (state.retryDeferred) null else onRetry
        )
    }
}

/**
 * Plural resources take an Int quantity, so the Long is clamped first. For example, -5 becomes 0
 * and 3000000000 becomes 2147483647.
 */
@Composable
private fun rateLimitedMessage(remainingSeconds: Long): String {
    val responseSeconds = remainingSeconds.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    // The same clamped value picks the plural form and fills the format argument.
    return pluralStringResource(R.plurals.lic_rate_limited_message, responseSeconds, responseSeconds)
}

/**
 * Shared by every blocked screen. It fills the screen on the app background colour.
 */
@Composable
private fun LicensingBlockedState(
    title: String,
    message: String,
    actionLabel: String?,
    onAction: (() -> Unit)?
) {
    // A null label becomes the retry label. Focus is requested only when onAction is non-null, so
    // rate-limited screens do not ask for focus.
    ForgeTvErrorState(
        title = title,
        message = message,
        modifier = Modifier.fillMaxSize().background(ForgeTvColors.background),
        actionLabel = actionLabel ?: stringResource(R.string.action_retry),
        onAction = onAction,
        requestActionFocus = onAction != null
    )
}

/**
 * Creates a session through the factory, reports it to onSessionChanged and draws its content. The
 * footer inputs stay separate from creation so they can change without a new session.
 */
@Composable
internal fun TvAppSessionContent(
    licenseFooterStatus: LicenseFooterStatus,
    trialRemainingText: String?,
    onUnlock: () -> Unit,
    createSession: () -> TvAppSession,
    onSessionChanged: (TvAppSession?) -> Unit
) {
    // Starts as null, so the first composition draws nothing. Setting it inside the effect
    // triggers the recomposition that shows the session.
    var session by remember { mutableStateOf<TvAppSession?>(null) }

    // The session is created once and released when this content leaves the composition.
    DisposableEffect(Unit) {
        // Keyed on Unit, the effect runs once per entry into the composition. Factory lambdas
        // passed on later recompositions are never called.
        val created = createSession()
        session = created
        onSessionChanged(created)
        // Clears the local state and reports null, so the caller stops holding a session that has
        // left the composition.
        onDispose {
            session = null
            onSessionChanged(null)
        }
    }

    // Footer status, trial text and onUnlock are passed on every recomposition, so they update the
    // existing session rather than creating a new one.
    session?.Content(
        licenseFooterStatus = licenseFooterStatus,
        trialRemainingText = trialRemainingText,
        onUnlock = onUnlock
    )
}
