package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.domain.connection.ConnectionId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Parental code dialog: keeps the flow state, runs the PIN lockout timer, submits requests,
// and asks before leaving a code that has not been marked as saved.
@Composable
fun ForgeParentalFlowDialog(
    kind: ForgeParentalFlowKind,
    connectionId: ConnectionId,
    connectionName: String,
    run: suspend (ForgeParentalRequest) -> ForgeParentalOutcome,
    onFinished: () -> Unit,
    onCancel: () -> Unit,
    title: String? = null,
    message: String? = null,
    nowMillis: () -> Long = System::currentTimeMillis,
    onRecover: (() -> Unit)? = null,
) {
    // Keying on connection and kind discards all remembered state, including the flow, PIN and
    // pending dialogs, when either one changes.
    key(connectionId, kind) {
        var flow by remember {
            mutableStateOf(ForgeParentalFlow.start(kind))
        }
        // A new input generation starts from an empty PIN and empty entry text, so input from an
        // earlier step is not carried over.
        var pin by remember(flow.inputGeneration) {
            mutableStateOf(ForgePinEntry.empty)
        }
        var entry by remember(flow.inputGeneration) {
            mutableStateOf("")
        }
        var now by remember {
            mutableLongStateOf(nowMillis())
        }
        var confirmLeave by remember {
            mutableStateOf(false)
        }
        // The submit effect runs for as long as the request takes; reading the latest lambdas
        // avoids restarting it when callers pass new ones.
        val latestRun by rememberUpdatedState(run)
        val latestFinished by rememberUpdatedState(onFinished)
        // On leaving, the PIN is wiped and the code text cleared.
        ForgeParentalOnLeave {
            pin.wipe()
            entry = ""
        }
        val lockout =
            flow.error as? ForgeParentalError.LockedOut
        // Restarts whenever the lockout changes. It ticks `now` every 250 ms until `untilMillis`
        // so the countdown recomposes. With no lockout it only refreshes `now` once.
        LaunchedEffect(lockout) {
            now = nowMillis()
            while (
                lockout != null &&
                now < lockout.untilMillis
            ) {
                delay(250)
                now = nowMillis()
            }
        }
        // Keyed on the whole flow, so any state change cancels a running submission and starts a
        // fresh check.
        LaunchedEffect(flow) {
            // The outcome is applied to the flow that was submitted, not to a later state.
            val current = flow
            if (
                current.phase != ForgeParentalPhase.Submitting
            )
                return@LaunchedEffect
            val request = current.request()
            // When the flow cannot build a request, this is reported as SecurityUnavailable
            // instead of leaving the flow stuck in Submitting.
            if (request == null) {
                flow = current.onOutcome(
                    ForgeParentalOutcome.SecurityUnavailable,
                    nowMillis(),
                )
                return@LaunchedEffect
            }
            val outcome = try {
                latestRun(request)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                ForgeParentalOutcome.SecurityUnavailable
            }
            flow = current.onOutcome(outcome, nowMillis())
        }
        // Keyed on phase, so `onFinished` fires once each time the flow enters Done.
        LaunchedEffect(flow.phase) {
            if (
                flow.phase == ForgeParentalPhase.Done
            ) {
                latestFinished()
            }
        }
        // Back from a shown code that is not marked saved asks for confirmation. Every other phase
        // cancels directly.
        fun back() {
            if (
                flow.phase ==
                ForgeParentalPhase.ShowCode &&
                !flow.codeSaved
            )
                confirmLeave = true
            else onCancel()
        }
        ParentalDialogWindow(::back) {
            ParentalDialogPanel {
                when (flow.phase) {
                    ForgeParentalPhase.ChooseSafety ->
                        ForgeParentalSafetyChoice(
                            connectionName,
                            title,
                            message,
                            onPassword = {
                                flow = flow.savePassword()
                            },
                            onLocal = {
                                pin.wipe()
                                flow = flow.useLocal()
                            },
                            onCancel = onCancel,
                        )

                    ForgeParentalPhase.SetupPin,
                    ForgeParentalPhase.UnlockPin -> {
                        val setup =
                            flow.phase ==
                                ForgeParentalPhase.SetupPin
                        // On continue, the PIN is wiped at once unless the flow moved to
                        // Submitting.
                        ForgeLocalPinEntry(
                            title =
                                title ?: stringResource(
                                    if (setup)
                                        R.string.parental_local_new_title
                                    else
                                        R.string.parental_local_unlock_title,
                                    connectionName,
                                ),
                            message =
                                message ?: stringResource(
                                    if (setup)
                                        R.string.parental_local_new_body
                                    else
                                        R.string.parental_local_unlock_body,
                                ),
                            pin = pin,
                            error = flow.error,
                            nowMillis = now,
                            onPinChange = {
                                pin = it
                                entry =
                                    ForgePinPolicy.normalizeEntry(
                                        it.length
                                    )
                            },
                            onRecover = onRecover,
                            onContinue = {
                                flow = flow.pinReady(pin)
                                if (
                                    flow.phase !=
                                    ForgeParentalPhase.Submitting
                                )
                                    pin.wipe()
                            },
                        )
                    }

                    ForgeParentalPhase.Code ->
                        ForgeParentalCodeInput(
                            entry = entry,
                            error = flow.error,
                            nowMillis = now,
                            onEntryChange = {
                                entry = it
                                flow =
                                    flow.updateCode(it)
                            },
                            onRecover = onRecover,
                            onContinue = {
                                flow = flow.codeReady()
                            },
                        )

                    // Both phases share one view. `complete` tells it which one is showing.
                    ForgeParentalPhase.ShowCode,
                    ForgeParentalPhase.Complete ->
                        ForgeReadableVerificationCode(
                            code = flow.code,
                            saved =
                                flow.codeSaved,
                            complete =
                                flow.phase ==
                                    ForgeParentalPhase.Complete,
                            onSavedChange = {
                                flow =
                                    flow.markCodeSaved(it)
                            },
                            onDone = {
                                flow =
                                    flow.finishCode()
                            },
                        )

                    ForgeParentalPhase.Submitting ->
                        ForgeParentalSubmitting()
                    // Nothing is drawn here. The phase effect above reports completion.
                    ForgeParentalPhase.Done ->
                        Unit
                }
            }
        }
        if (confirmLeave) {
            val leaveTitle =
                stringResource(R.string.parental_code_leave_title)
            val leaveBody =
                stringResource(R.string.parental_code_leave_message)
            val leaveConfirm =
                stringResource(R.string.parental_code_leave_confirm)
            val leaveCancel =
                stringResource(R.string.parental_code_leave_cancel)
            // `flow` is read when the lambda runs, so remembering it once still acts on the
            // current state.
            val dispose =
                remember {
                    {
                        confirmLeave = false
                        // Leaving counts as saving, so `finishCode` is applied to a flow already
                        // marked saved.
                        flow =
                            flow.markCodeSaved(true).finishCode()
                    }
                }
            // Keeping the page only closes the prompt. The code stays on screen.
            val keepPage =
                remember {
                    {
                        confirmLeave = false
                    }
                }
            SettingConfirmationDialog(
                title = leaveTitle,
                message = leaveBody,
                confirm = leaveConfirm,
                onConfirm = dispose,
                onDismiss = keepPage,
                destructive = true,
                dismiss = leaveCancel,
            )
        }
    }
}
