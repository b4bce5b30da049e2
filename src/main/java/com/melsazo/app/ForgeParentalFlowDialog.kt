/*
 * Shows the parental-control dialogs for a connection: checking a PIN, setting controls up,
 * recovering with a code, and a plain notice when controls are not enabled. The three entry
 * dialogs each turn their inputs into a suspend runner from ForgeParentalRequest to
 * ForgeParentalOutcome and hand it to ForgeParentalFlowDialog, which holds the flow in Compose
 * state and drives it. User actions replace the flow with a new value. When that value is in the
 * Submitting phase, an effect runs the request and folds the outcome back in, and reaching Done
 * calls the finish callback. The flow and status screens render inside ParentalDialogWindow and
 * ParentalDialogPanel, whose Back handling goes through the flow rather than dismissing the
 * window.
 */
package com.melsazo.app

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Text
import com.melsazo.app.i18n.ForgeFormats
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalStatus
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Composable dialogs for verifying, setting up and recovering parental controls,
// which delegate to the shared flow dialog.

private val PanelWidth = 880.dp

/**
 * Fixed width of the action column beside the text column. With the 880dp panel and its 36dp side
 * padding, the text column gets what is left after this and the 36dp spacer: 808 - 300 - 36 =
 * 472dp.
 */
private val RightColumnWidth = 300.dp

/**
 * Gate for actions that need the parental PIN. A status other than Enabled shows the status notice
 * instead and starts no flow, so onAuthenticated cannot fire from here in that case. The title,
 * message and onRecover arguments are passed through to the Verify flow.
 */
@Composable
internal fun ForgeParentalPinDialog(
    connectionId: ConnectionId,
    connectionName: String,
    status: ParentalStatus,
    verify: suspend (String) -> ForgeParentalOutcome,
    onAuthenticated: () -> Unit,
    onCancel: () -> Unit,
    title: String? = null,
    message: String? = null,
    onRecover: (() -> Unit)? = null,
) {
    if (status != ParentalStatus.Enabled) {
        ForgeParentalStatusDialog(
            connectionName = connectionName,
            status = status,
            onClose = onCancel,
        )
        return
    }

    // The State object is stable, so the runner below is built once yet calls the newest verify
    // lambda. A recomposition with a new lambda therefore does not hand the flow a new run
    // function.
    val latestVerify = rememberUpdatedState(verify)
    val onRequest: suspend (ForgeParentalRequest) -> ForgeParentalOutcome =
        remember(latestVerify) {
            { request ->
                if (request !is ForgeParentalRequest.Verify) {
                    ForgeParentalOutcome.InvalidInput
                } else {
                    latestVerify.value(request.pin)
                }
            }
        }
    // The Verify kind makes flowTexts honour the caller's title and message and picks the checking
    // text while submitting.
    ForgeParentalFlowDialog(
        kind = ForgeParentalFlowKind.Verify,
        connectionId = connectionId,
        connectionName = connectionName,
        run = onRequest,
        onFinished = onAuthenticated,
        onCancel = onCancel,
        title = title,
        message = message,
        onRecover = onRecover,
    )
}

/**
 * Every request goes to the gateway for this connection. The runner is rebuilt only when the
 * gateway or connection changes, and onEnabled runs when the flow reaches Done.
 */
@Composable
internal fun ForgeParentalSetupDialog(
    connectionId: ConnectionId,
    connectionName: String,
    gateway: ForgeParentalGateway,
    onEnabled: () -> Unit,
    onCancel: () -> Unit,
) {
    val onRequest: suspend (ForgeParentalRequest) -> ForgeParentalOutcome =
        remember(gateway, connectionId) {
            { request -> gateway.execute(connectionId, request) }
        }
    ForgeParentalFlowDialog(
        kind = ForgeParentalFlowKind.Setup,
        connectionId = connectionId,
        connectionName = connectionName,
        run = onRequest,
        onFinished = onEnabled,
        onCancel = onCancel,
    )
}

/**
 * Same wiring as the setup dialog, with the Recover flow kind; onRecovered runs when the flow
 * reaches Done.
 */
@Composable
internal fun ForgeParentalRecoveryDialog(
    connectionId: ConnectionId,
    connectionName: String,
    gateway: ForgeParentalGateway,
    onRecovered: () -> Unit,
    onCancel: () -> Unit,
) {
    val onRequest: suspend (ForgeParentalRequest) -> ForgeParentalOutcome =
        remember(gateway, connectionId) {
            { request -> gateway.execute(connectionId, request) }
        }
    ForgeParentalFlowDialog(
        kind = ForgeParentalFlowKind.Recover,
        connectionId = connectionId,
        connectionName = connectionName,
        run = onRequest,
        onFinished = onRecovered,
        onCancel = onCancel,
    )
}

/**
 * Notice shown instead of a PIN prompt when parental controls are unavailable or off. It has a
 * single Close button, and Back also calls onClose.
 */
@Composable
fun ForgeParentalStatusDialog(
    connectionName: String,
    status: ParentalStatus,
    onClose: () -> Unit,
) {
    val primaryActionRequester = remember { FocusRequester() }
    // Move focus to the close button once the dialog has been composed.
    LaunchedEffect(Unit) {
        // Any exception from the focus request is caught so a missed focus move does not end in a
        // crash.
        runCatching { requestAfterFrame(primaryActionRequester) }
    }

    ParentalDialogWindow(onBack = onClose) {
        ParentalDialogPanel {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
                horizontalAlignment = Alignment.Start,
            ) {
                ParentalEyebrow(connectionName)
                // Unavailable gets its own title and message; every other status reaching here
                // uses the off texts.
                Text(
                    stringResource(
                        if (status == ParentalStatus.Unavailable) {
                            R.string.parental_unavailable_title
                        } else {
                            R.string.parental_off_title
                        }
                    ),
                    style = ForgeCinematicType.titleL,
                )
                Text(
                    stringResource(
                        if (status == ParentalStatus.Unavailable) {
                            R.string.parental_failure_unavailable
                        } else {
                            R.string.parental_off_message
                        }
                    ),
                    style = ForgeCinematicType.body,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = ForgeCinematicSpacing.s8),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // This button is the target of the initial focus request above, so the remote
                    // lands on Close.
                    ForgeCinematicPrimaryButton(
                        text = stringResource(R.string.parental_close),
                        onClick = onClose,
                        modifier = Modifier.focusRequester(primaryActionRequester),
                    )
                }
            }
        }
    }
}

// Parental code dialog: keeps the flow state, runs the PIN lockout timer, submits requests,
// and asks before leaving a code that has not been marked as saved.
@Composable
internal fun ForgeParentalFlowDialog(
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
    // Everything remembered inside key is dropped and created again when the connection or flow
    // kind changes. A new target therefore starts from ForgeParentalFlow.start with no earlier
    // flow, digits, lockout or leave prompt.
    key(connectionId, kind) {
        val flowState = remember {
            mutableStateOf(ForgeParentalFlow.start(kind))
        }
        val flow = flowState.value
        // The PIN and the recovery code draft are keyed on inputGeneration. When a flow update
        // changes it, both start empty again and typed input is discarded.
        val pinState = remember(flow.inputGeneration) {
            mutableStateOf(ForgePinEntry.Empty)
        }
        val entryState = remember(flow.inputGeneration) {
            mutableStateOf("")
        }
        // Clock value used to judge the lockout and whether input is accepted. It is state so the
        // countdown and pad enablement recompose as it advances.
        val nowState = remember {
            mutableLongStateOf(nowMillis())
        }
        val confirmLeave = remember {
            mutableStateOf(false)
        }
        // Read through rememberUpdatedState so the long-lived effects below call the latest run
        // and onFinished without restarting when the caller passes new lambdas.
        val latestRun by rememberUpdatedState(run)
        val latestFinished by rememberUpdatedState(onFinished)
        // On leaving, the PIN and the code text are cleared.
        ForgeParentalOnLeave {
            pinState.value = ForgePinEntry.Empty
            entryState.value = ""
        }
        // Only a LockedOut error carries the unlock time; any other error, or none, gives null
        // here.
        val lockout =
            flow.error as? ForgeParentalError.LockedOut
        // Polls the clock every 250ms while locked out and stops once now reaches untilMillis. It
        // restarts whenever the lockout value changes. Example: untilMillis 2,000ms ahead loops
        // about 8 times. With no lockout it refreshes now once and ends.
        LaunchedEffect(lockout) {
            nowState.longValue = nowMillis()
            while (
                lockout != null &&
                nowState.longValue < lockout.untilMillis
            ) {
                delay(250)
                nowState.longValue = nowMillis()
            }
        }
        // Keyed on the whole flow value, so any new flow cancels the previous run of this effect.
        // A request is started only when the new value is in the Submitting phase.
        LaunchedEffect(flow) {
            // The outcome is applied to the flow that was submitted, not to a later state.
            val current = flow
            if (
                current.phase != ForgeParentalPhase.Submitting
            )
                return@LaunchedEffect
            val request = current.request()
            // A Submitting flow that cannot build a request is resolved through onOutcome as
            // SecurityUnavailable rather than being left in Submitting with nothing running.
            if (request == null) {
                flowState.value = current.onOutcome(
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
            flowState.value = current.onOutcome(outcome, nowMillis())
        }
        // Keyed on phase, so onFinished is called when the phase becomes Done, not again on each
        // recomposition while it stays Done.
        LaunchedEffect(flow.phase) {
            if (
                flow.phase == ForgeParentalPhase.Done
            ) {
                latestFinished()
            }
        }
        // Back steps through the flow; from a shown code that is not marked saved it asks for
        // confirmation first.
        ParentalDialogWindow({ handleBack(onCancel, flowState, confirmLeave) }) {
            ParentalDialogPanel {
                ParentalFlowContent(
                    connectionName,
                    title,
                    message,
                    entryState,
                    nowMillis,
                    onCancel,
                    flowState,
                    nowState,
                    onRecover,
                    pinState,
                )
            }
        }
        // Leave confirmation for an unsaved recovery code. handleBack sets confirmLeave, and this
        // dialog is composed beside the main one while it is true.
        if (confirmLeave.value) {
            val leaveTitle =
                stringResource(R.string.parental_code_leave_title)
            val leaveBody =
                stringResource(R.string.parental_code_leave_message)
            val leaveConfirm =
                stringResource(R.string.parental_code_leave_confirm)
            val leaveCancel =
                stringResource(R.string.parental_code_leave_cancel)
            // Confirming makes the same calls as ticking the saved box and pressing continue, so
            // the flow moves past the code. Dismissing only hides this prompt and keeps the code
            // on screen.
            val dispose =
                remember {
                    {
                        confirmLeave.value = false
                        flowState.value =
                            flowState.value.markCodeSaved(true).finishCode()
                    }
                }
            val keepPage =
                remember {
                    {
                        confirmLeave.value = false
                    }
                }
            SettingConfirmationDialog(
                title = leaveTitle,
                message = leaveBody,
                confirmLabel = leaveConfirm,
                onConfirm = dispose,
                onDismiss = keepPage,
                destructive = true,
                dismissLabel = leaveCancel,
            )
        }
    }
}

/** Runs [onLeave] each time the app leaves the foreground while this is composed. */
@Composable
internal fun ForgeParentalOnLeave(onLeave: () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val latestOnLeave by rememberUpdatedState(onLeave)
    // One observer is registered per lifecycle. The last expression is the DisposableEffectResult
    // used when the lifecycle changes or this leaves composition. ON_STOP calls the newest onLeave
    // through rememberUpdatedState.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) latestOnLeave()
        }
        lifecycle.addObserver(observer)
        ForgeParentalLeaveDisposable(lifecycle, observer)
    }
}

/**
 * Small accessors over the state holders, used by non-composable helpers such as handleBack and
 * the submit functions.
 */
private fun flowOf(state: MutableState<ForgeParentalFlow>) = state.value
private fun entryOf(state: MutableState<ForgePinEntry>) = state.value
private fun textOf(state: MutableState<String>) = state.value
private fun longOf(state: MutableLongState) = state.longValue
private fun boolOf(state: MutableState<Boolean>) = state.value
private fun setBool(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setFlow(state: MutableState<ForgeParentalFlow>, value: ForgeParentalFlow) { state.value = value }
private fun setEntry(state: MutableState<ForgePinEntry>, value: ForgePinEntry) { state.value = value }
private fun setText(state: MutableState<String>, value: String) { state.value = value }

/** Restarts the flow and clears the entered values, but only while in the input phase. */
private fun resetOnInput(
    kind: ForgeParentalFlowKind,
    flowState: MutableState<ForgeParentalFlow>,
    entryState: MutableState<ForgePinEntry>,
    textState: MutableState<String>,
) {
    if (flowOf(flowState).phase == ForgeParentalPhase.Input) {
        setFlow(flowState, ForgeParentalFlow.start(kind))
        setEntry(entryState, ForgePinEntry.Empty)
        setText(textState, "")
    }
}

/**
 * Back handling for the flow dialog. Submitting and Done ignore Back, so a request in flight or a
 * finished flow is left alone. A shown code already marked saved moves on with finishCode, an
 * unsaved one raises the leave prompt, and a failed flow exits.
 */
private fun handleBack(
    onExit: () -> Unit,
    flowState: MutableState<ForgeParentalFlow>,
    showAbortDialog: MutableState<Boolean>,
) {
    when (val phase = flowOf(flowState).phase) {
        // Back on input steps to the previous flow step; with none left it exits.
        ForgeParentalPhase.Input -> {
            // back() gives null when there is no earlier step, and the elvis then calls onExit.
            // Because also returns its non-null receiver, a step back never reaches onExit.
            flowOf(flowState).back()?.also { setFlow(flowState, it) } ?: onExit()
        }
        ForgeParentalPhase.Submitting, ForgeParentalPhase.Done -> Unit
        is ForgeParentalPhase.ShowCode -> {
            if (phase.saved) setFlow(flowState, flowOf(flowState).finishCode())
            else setBool(showAbortDialog, true)
        }
        is ForgeParentalPhase.Failed -> onExit()
    }
}

// Dialog body: the recovery code screens, or the text column beside the action panel.
@Composable
private fun ParentalFlowContent(
    eyebrow: String,
    createTitle: String?,
    confirmTitle: String?,
    draftState: MutableState<String>,
    now: () -> Long,
    onCancel: () -> Unit,
    flowState: MutableState<ForgeParentalFlow>,
    nowState: MutableLongState,
    onForgotPin: (() -> Unit)?,
    pinState: MutableState<ForgePinEntry>
) {
    // Arguments arrive by position from ForgeParentalFlowDialog: createTitle gets the caller's
    // title, confirmTitle the caller's message, draftState the recovery code text and now the
    // nowMillis clock. Reordering these parameters silently swaps values.
    val flow = flowState.value
    val phase = flow.phase
    // A shown code takes over the whole panel. Its checkbox and continue button update the flow
    // directly, and Back for it goes through handleBack.
    if (phase is ForgeParentalPhase.ShowCode) {
        RecoveryCodeScreen(
            connectionName = eyebrow,
            code = phase.code,
            saved = phase.saved,
            onSavedChange = { flowState.value = flowState.value.markCodeSaved(it) },
            onContinue = { flowState.value = flowState.value.finishCode() }
        )
        return
    }
    // The recovery code step gets its own full-panel entry screen, except when failed. In that
    // case the two-column layout shows the failure text and a Close button.
    if (flowState.value.step == ForgeParentalStep.RecoveryCode && flowState.value.phase !is ForgeParentalPhase.Failed) {
        RecoveryCodeEntryScreen(
            connectionName = eyebrow,
            title = flowTexts(flowState.value, createTitle, confirmTitle).first,
            message = flowTexts(flowState.value, createTitle, confirmTitle).second,
            flow = flowState.value,
            now = nowState.longValue,
            value = draftState.value,
            onValueChange = { draftState.value = it },
            onSubmit = { submitRecoveryCodeFromState(now, flowState, draftState) },
            onCancel = onCancel
        )
        return
    }
    // Two-column layout for PIN steps, the intent confirmation and failures: texts on the left,
    // actions on the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f).heightIn(min = 360.dp),
            verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12)
        ) {
            ParentalEyebrow(eyebrow)
            val (title, body) = flowTexts(flowState.value, createTitle, confirmTitle)
            Text(title, style = ForgeCinematicType.headline.copy(fontSize = 30.sp, lineHeight = 34.sp))
            Text(body, style = ForgeCinematicType.body)
            // Step counter only for flows with more than one step and only while taking input;
            // stepNumber and stepCount are formatted into parental_step.
            if (flowState.value.stepCount > 1 && flowState.value.phase == ForgeParentalPhase.Input) {
                Text(
                    stringResource(R.string.parental_step, flowState.value.stepNumber, flowState.value.stepCount),
                    style = ForgeCinematicType.caption
                )
            }
            Spacer(Modifier.weight(1f))
            FlowStatusLine(flowState.value, nowState.longValue)
            // The forgot-PIN action appears only when the caller supplied onRecover, received here
            // as onForgotPin, and the flow is taking input.
            if (onForgotPin != null && flowState.value.phase == ForgeParentalPhase.Input) {
                ForgeCinematicPrimaryButton(stringResource(R.string.parental_action_forgot_pin), onForgotPin)
            }
        }
        Spacer(Modifier.width(36.dp))
        Box(
            modifier = Modifier.width(RightColumnWidth),
            contentAlignment = Alignment.Center
        ) {
            when (flowState.value.phase) {
                is ForgeParentalPhase.ShowCode -> Unit
                is ForgeParentalPhase.Failed -> {
                    // On failure the Close button takes focus. It calls onCancel directly, the
                    // same as Back does from Failed.
                    val focus = remember { FocusRequester() }
                    LaunchedEffect(Unit) { focus.requestFocus() }
                    ForgeCinematicPrimaryButton(
                        text = stringResource(R.string.parental_close),
                        onClick = onCancel,
                        modifier = Modifier.focusRequester(focus)
                    )
                }

                else -> {
                    // ConfirmIntent shows cancel and confirm buttons instead of a pad; confirming
                    // replaces the flow with the result of confirmIntent().
                    if (flowState.value.step == ForgeParentalStep.ConfirmIntent) {
                        ConfirmIntentPanel(
                            onCancel = onCancel,
                            onConfirm = {
                                val updated = flowState.value.confirmIntent()
                                flowState.value = updated
                            }
                        )
                    } else if (flowState.value.step != ForgeParentalStep.RecoveryCode) {
                        // PIN pad for the remaining steps. It is disabled while acceptsInput is
                        // false for the current clock, and it skips the error highlight during a
                        // lockout since the status line shows the countdown. resetKey changes with
                        // either the step or the input generation.
                        ForgeParentalPinPad(
                            entry = pinState.value,
                            onDigit = { pinState.value = it },
                            onSubmit = { submitPinFromState(now, flowState, pinState) },
                            onCancel = onCancel,
                            enabled = flowState.value.acceptsInput(nowState.longValue),
                            confirmLabel = stringResource(R.string.parental_pad_confirm),
                            showError = flowState.value.error != null && flowState.value.error !is ForgeParentalError.LockedOut,
                            resetKey = flowState.value.step to flowState.value.inputGeneration
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stores the flow returned for the typed code and current time. Only a Submitting result starts
 * the request effect in ForgeParentalFlowDialog.
 */
private fun submitRecoveryCodeFromState(
    now: () -> Long,
    flowState: MutableState<ForgeParentalFlow>,
    codeState: MutableState<String>,
) {
    setFlow(flowState, flowOf(flowState).submitRecoveryCode(textOf(codeState), now()))
}

/**
 * Same for the PIN: the flow returned by submitPin replaces the state, and only a Submitting one
 * starts a request.
 */
private fun submitPinFromState(
    now: () -> Long,
    flowState: MutableState<ForgeParentalFlow>,
    pinState: MutableState<ForgePinEntry>,
) {
    setFlow(flowState, flowOf(flowState).submitPin(entryOf(pinState), now()))
}

// Status line that shows the current phase, error, or lockout countdown.
@Composable
private fun FlowStatusLine(flow: ForgeParentalFlow, now: Long) {
    // Seconds left in a lockout, or 0 when there is none.
    val lockout = flow.error as? ForgeParentalError.LockedOut
    val remainingSeconds = lockout?.let { forgeLockoutRemainingSeconds(it.untilMillis, now) } ?: 0L
    // Submitting shows the checking text for Verify and the saving text for other kinds. Failed
    // and ShowCode show nothing here because their screens carry their own texts. Otherwise the
    // text follows the error.
    val s = when {
        flow.phase == ForgeParentalPhase.Submitting -> stringResource(
            if (flow.kind == ForgeParentalFlowKind.Verify) R.string.parental_checking else R.string.parental_saving,
        )
        flow.phase is ForgeParentalPhase.Failed || flow.phase is ForgeParentalPhase.ShowCode -> null
        else -> when (flow.error) {
            null -> null
            ForgeParentalError.PinMismatch -> stringResource(R.string.parental_error_mismatch)
            ForgeParentalError.WrongPin -> stringResource(R.string.parental_error_wrong_pin)
            ForgeParentalError.WrongRecoveryCode -> stringResource(R.string.parental_error_wrong_code)
            ForgeParentalError.InvalidPin -> stringResource(R.string.parental_error_invalid_pin)
            is ForgeParentalError.LockedOut -> if (remainingSeconds > 0L) {
                stringResource(R.string.parental_error_locked_out, forgeCountdownText(remainingSeconds))
            } else {
                stringResource(R.string.parental_error_try_again)
            }
        }
    }
    // The danger colour is used only for errors while taking input, and an expired lockout does
    // not count. Example: LockedOut with 12 seconds left in Input uses danger; with 0 left the
    // try-again text uses text2.
    val isError = flow.phase == ForgeParentalPhase.Input &&
        flow.error != null &&
        (flow.error !is ForgeParentalError.LockedOut || remainingSeconds > 0L)
    // Reserve the line with a space when there is no message so the layout
    // doesn't reflow as messages appear. The message is a polite live region
    // so screen readers announce its changes.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small spinner precedes the text while isSubmitting() is true.
        if (flow.isSubmitting()) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = ForgeCinematicColors.accent,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = s ?: " ",
            modifier = Modifier.semantics {
                liveRegion = LiveRegionMode.Polite
            },
            style = ForgeCinematicType.label.copy(
                color = if (isError) ForgeCinematicColors.danger else ForgeCinematicColors.text2,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Countdown text for a number of seconds, produced by ForgeFormats.timer.
 */
fun forgeCountdownText(seconds: Long): String = ForgeFormats.timer(seconds)

// Confirmation panel with cancel and confirm buttons; initial focus goes to cancel.
@Composable
private fun ConfirmIntentPanel(onCancel: () -> Unit, onConfirm: () -> Unit) {
    // Focus starts on Cancel, so pressing select right away cancels instead of confirming.
    val primaryFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { primaryFocus.requestAfterFrame() } }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
        horizontalAlignment = Alignment.Start,
    ) {
        ForgeCinematicSecondaryButton(
            text = stringResource(R.string.action_cancel),
            onClick = onCancel,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(primaryFocus),
        )
        ForgeCinematicPrimaryButton(
            text = stringResource(R.string.parental_disable_confirm),
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RecoveryCodeEntryScreen(
    connectionName: String,
    title: String,
    message: String,
    flow: ForgeParentalFlow,
    now: Long,
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = ForgeCinematicColors
    val enterFocusRequester = remember { FocusRequester() }
    // Focus moves to the code field when the screen appears and again each time inputGeneration
    // changes, which is also when the draft is cleared.
    LaunchedEffect(flow.inputGeneration) {
        runCatching {
            enterFocusRequester.requestAfterFrame()
        }
    }
    val acceptsInput = flow.acceptsInput(now)
    // Continue is allowed only when forgeRecoveryCodeCanContinue accepts the draft and the flow
    // accepts input. Both the button and the field's submit action check this.
    val canSubmit = forgeRecoveryCodeCanContinue(value, acceptsInput)
    // With the keyboard up, the screen compacts: 6dp spacing, no eyebrow or step counter, a 24sp
    // headline instead of 30sp, and the status line and buttons move above the meter.
    val ime = WindowInsets.isImeVisible
    val scrollState = rememberScrollState()
    val spacing = if (ime) 6.dp else ForgeCinematicSpacing.s12

    // imePadding and vertical scrolling keep the field and buttons reachable when the resized
    // window is short.
    Column(
        modifier = Modifier.fillMaxWidth().imePadding().verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        if (!ime) {
            ParentalEyebrow(connectionName)
        }
        Text(title, style = ForgeCinematicType.headline.copy(
            fontSize = if (ime) 24.sp else 30.sp,
            lineHeight = if (ime) 28.sp else 34.sp,
        ), maxLines = 2)
        Text(message, style = ForgeCinematicType.body)
        if (flow.stepCount > 1 && !ime) {
            Text(
                text = stringResource(R.string.parental_step, flow.stepNumber, flow.stepCount),
                style = ForgeCinematicType.caption,
            )
        }
        ForgeParentalRecoveryCodeField(
            value = value,
            onValueChange = onValueChange,
            onSubmit = { if (canSubmit) onSubmit() },
            enabled = acceptsInput,
            modifier = Modifier.fillMaxWidth(),
            isError = flow.error == ForgeParentalError.WrongRecoveryCode,
            focusRequester = enterFocusRequester,
        )

        val meter = @Composable {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.parental_recovery_count, forgeRecoveryCodeInput(value).length, 20),
                    modifier = Modifier.weight(1f),
                    style = ForgeCinematicType.label.copy(color = if (canSubmit) colors.success else colors.text2),
                    maxLines = 1,
                )
                Text(
                    text = stringResource(if (canSubmit) R.string.parental_recovery_hint_ready else R.string.parental_recovery_hint_incomplete),
                    style = ForgeCinematicType.caption.copy(color = colors.text2),
                    maxLines = 2
                )
            }
        }

        val flowActions = @Composable {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ForgeCinematicSecondaryButton(stringResource(R.string.action_cancel), onCancel, Modifier.weight(1f))
                // Continue is disabled until canSubmit is true, matching the guard on the field's
                // submit action.
                ForgeCinematicPrimaryButton(stringResource(R.string.parental_continue), onSubmit, Modifier.weight(1f), enabled = canSubmit)
            }
        }

        // With the keyboard shown, status and actions come before the meter.
        if (ime) {
            FlowStatusLine(flow, now)
            flowActions()
            meter()
        } else {
            meter()
            FlowStatusLine(flow, now)
            flowActions()
        }
    }
}

// The recovery code screen. It shows the recovery code in wrapped lines, the saved checkbox,
// the continue button, and the focus handling that moves the cursor between them.
@Composable private fun RecoveryCodeScreen(
    connectionName: String,
    code: ForgeRecoveryCode,
    saved: Boolean,
    onSavedChange: (Boolean) -> Unit,
    onContinue: () -> Unit
) {
    // Focus starts on the saved checkbox. Continue stays disabled until saved is true, so the code
    // must be acknowledged before moving on.
    val c = ForgeCinematicColors
    val confirmFocus = remember { FocusRequester() }
    val continueFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        runCatching { confirmFocus.requestAfterFrame() }
    }
    // focusContinue is a one-shot trigger: the toggle sets it, and the effect moves focus to
    // continue and clears it so a later check can relaunch it. Effects run after the composition
    // that applied the new saved value, so continue is already enabled when focus is requested.
    var focusContinue by remember { mutableStateOf(false) }
    LaunchedEffect(focusContinue) {
        if (!focusContinue) return@LaunchedEffect
        runCatching { continueFocus.requestAfterFrame() }
        focusContinue = false
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12)
    ) {
        ParentalEyebrow(connectionName)
        Text(
            stringResource(R.string.parental_code_title),
            style = ForgeCinematicType.headline.copy(fontSize = 30.sp, lineHeight = 34.sp)
        )
        Text(
            stringResource(R.string.parental_code_message),
            style = ForgeCinematicType.body
        )
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.surface1, RoundedCornerShape(12.dp))
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            // Splits the revealed code into lines of groups that fit the box's inner width.
            // Example: with the panel at its full 880dp, the 36dp side padding and 20dp inner
            // padding leave a maxWidth of 768dp, passed as 768.
            val groups = forgeRecoveryCodeLines(code.reveal(), availableWidthDp = maxWidth.value.toInt())
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    stringResource(R.string.parental_code_label).uppercase(Locale.ROOT),
                    maxLines = 1,
                    style = ForgeCinematicType.eyebrow
                )
                // Each line is a row of group chips. An en dash is drawn between groups only,
                // never before the first one on a line.
                groups.forEach { line ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        line.forEachIndexed { index, value ->
                            if (index > 0) {
                                Text(
                                    text = "–",
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    style = ForgeCinematicType.titleL.copy(color = c.text3, fontSize = 26.sp)
                                )
                            }
                            // A monospace font with no wrapping keeps each group on one line with
                            // equal-width characters.
                            Text(
                                text = value,
                                modifier = Modifier
                                    .background(c.surface2, RoundedCornerShape(8.dp))
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                style = ForgeCinematicType.titleL.copy(
                                    color = c.text1,
                                    fontSize = 30.sp,
                                    lineHeight = 36.sp,
                                    fontFamily = FontFamily.Monospace,
                                    letterSpacing = 3.sp
                                ),
                                maxLines = 1,
                                softWrap = false
                            )
                        }
                    }
                }
                Text(
                    stringResource(R.string.parental_code_format_note),
                    style = ForgeCinematicType.caption.copy(color = c.text2),
                    maxLines = 2
                )
            }
        }
        Text(
            stringResource(R.string.parental_code_steps),
            style = ForgeCinematicType.label.copy(color = c.text2)
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val recoveryCodeSavedLabel = stringResource(R.string.parental_code_saved)
            // Toggling sends the opposite of saved to the flow. Left and right on the D-pad move
            // between the checkbox and continue through focusProperties.
            ParentalConfirmCheckbox(
                text = recoveryCodeSavedLabel,
                checked = saved,
                onToggle = {
                    onSavedChange(!saved)
                    // Once the code is marked saved, move focus on to the continue button
                    if (!saved) {
                        focusContinue = true
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(confirmFocus)
                    .focusProperties { right = continueFocus }
            )
            Spacer(Modifier.width(24.dp))
            ForgeCinematicPrimaryButton(
                text = stringResource(R.string.parental_continue),
                onClick = onContinue,
                modifier = Modifier
                    .focusRequester(continueFocus)
                    .focusProperties { left = confirmFocus },
                enabled = saved
            )
        }
        // The hint follows saved and is a polite live region, so screen readers hear it change.
        Text(
            stringResource(
                if (saved) R.string.parental_code_hint_continue
                else R.string.parental_code_hint_confirm
            ),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            style = ForgeCinematicType.caption.copy(color = c.text2)
        )
    }
}

/** Whether the parental dialogs' windows block screen capture; capture is blocked unless a host says otherwise. */
val LocalForgeParentalSecurePolicy = staticCompositionLocalOf { SecureFlagPolicy.SecureOn }

/**
 * Cinematic Compose [Dialog] host. Dim scrim, dark theme, non-dismissable so route
 * flows never collapse on Back. Capture is blocked per [LocalForgeParentalSecurePolicy].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ParentalDialogWindow(
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Passed as the dialog's securePolicy; SecureOn sets the window's secure flag, which keeps its
    // content out of screenshots. As a static local, changing the provided value recomposes
    // everything below the provider.
    val secure = LocalForgeParentalSecurePolicy.current
    // Both dismiss flags are off, so the Dialog does not call onDismissRequest for Back or outside
    // taps. Back reaches onBack through the BackHandler inside.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            securePolicy = secure,
        ),
    ) {
        // Remote Back runs the same flow back navigation as the in-panel chevron, since
        // [dismissOnBackPress] is off.
        BackHandler(onBack = onBack)
        val currentView = LocalView.current
        // The content view's parent implements DialogWindowProvider when hosted by a Compose
        // Dialog, which exposes the dialog's own window. If it is not found, the soft input mode
        // is left unchanged.
        val dialogWindow = (currentView.parent as? DialogWindowProvider)?.window
        // Make the hosted window resize for the IME rather than painting under the keyboard.
        if (dialogWindow != null) {
            // SideEffect reapplies the mode after every successful composition of this content.
            SideEffect { dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) }
        }
        ForgeTvCinematicTheme(reduceMotion = LocalForgeGeneralPreferences.current.reduceMotion) {
            val imeVisible = WindowInsets.isImeVisible
            // Full-screen scrim + IME-aware inset so the docked content stays on-screen while the
            // keyboard is up; [TopCenter] keeps the sheet pinned above the keyboard.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(ForgeCinematicColors.bg0.copy(alpha = 0.78f))
                    .imePadding()
                    // Small top gap once the IME is up so the sheet docks just below the top edge.
                    .padding(top = if (imeVisible) 12.dp else 0.dp),
                contentAlignment = if (imeVisible) Alignment.TopCenter else Alignment.Center,
            ) {
                content()
            }
        }
    }
}

/**
 * With 36dp horizontal and 32dp vertical padding inside the 880dp width, content gets 808dp of
 * width, and the height follows the content.
 */
@Composable
private fun ParentalDialogPanel(
    content: @Composable () -> Unit,
) {
    // Fixed-width rounded panel that hugs its content, pinned to the top-start.
    Box(
        Modifier
            .width(PanelWidth)
            .background(ForgeCinematicColors.surface2, RoundedCornerShape(ForgeCinematicShapes.tile))
            .padding(horizontal = 36.dp, vertical = 32.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

@Composable
private fun ParentalEyebrow(connectionName: String) {
    // Uppercasing with Locale.ROOT gives the same result on every device locale, avoiding rules
    // such as the Turkish dotted capital I. A long connection name is cut to one line with an
    // ellipsis.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            stringResource(R.string.parental_eyebrow).uppercase(Locale.ROOT),
            maxLines = 1,
            style = ForgeCinematicType.eyebrow
        )
        Text(connectionName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = ForgeCinematicType.caption)
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * Composable only because it reads string resources. Shown code and failure phases take priority
 * over the step. Otherwise the step, and for CurrentPin and NewPin the flow kind, picks the texts.
 * Example: Disable at CurrentPin uses the disable PIN texts, while Verify and other kinds not
 * listed use the verify texts.
 */
@Composable
private fun flowTexts(
    flow: ForgeParentalFlow,
    title: String?,
    message: String?
): Pair<String, String> {
    val phase = flow.phase
    if (phase is ForgeParentalPhase.ShowCode) {
        return stringResource(R.string.parental_code_title) to
            stringResource(R.string.parental_code_message)
    }
    if (phase is ForgeParentalPhase.Failed) {
        // This when is an argument expression with no else branch, so it must cover every failure.
        // A new failure kind will not compile until it is given a text.
        val failure = phase.failure
        return stringResource(R.string.parental_failed_title) to stringResource(
            when (failure) {
                ForgeParentalFailure.SecurityUnavailable -> R.string.parental_failure_unavailable
                ForgeParentalFailure.NotAllowed -> R.string.parental_failure_not_allowed
                ForgeParentalFailure.NotConfirmed -> R.string.parental_failure_not_confirmed
            }
        )
    }

    // The same holds here: every step must map to a title and message pair for this to compile.
    val (titleRes, messageRes) = when (flow.step) {
        ForgeParentalStep.CurrentPin -> when (flow.kind) {
            ForgeParentalFlowKind.RotateCode ->
                R.string.parental_rotate_title to R.string.parental_rotate_message
            ForgeParentalFlowKind.ChangePin ->
                R.string.parental_current_pin_title to R.string.parental_change_pin_message
            ForgeParentalFlowKind.Disable ->
                R.string.parental_disable_pin_title to R.string.parental_disable_pin_message
            else -> R.string.parental_verify_title to R.string.parental_verify_message
        }
        ForgeParentalStep.NewPin -> if (flow.kind == ForgeParentalFlowKind.Setup) {
            R.string.parental_setup_pin_title to R.string.parental_setup_pin_message
        } else {
            R.string.parental_new_pin_title to R.string.parental_new_pin_message
        }
        ForgeParentalStep.ConfirmNewPin ->
            R.string.parental_confirm_pin_title to R.string.parental_confirm_pin_message
        ForgeParentalStep.ConfirmIntent ->
            R.string.parental_disable_title to R.string.parental_disable_message
        ForgeParentalStep.RecoveryCode ->
            R.string.parental_recovery_title to R.string.parental_recovery_message
    }
    // Caller-supplied title and message only override the defaults in a Verify flow.
    val resolvedTitle = if (flow.kind == ForgeParentalFlowKind.Verify) {
        title ?: stringResource(titleRes)
    } else {
        stringResource(titleRes)
    }
    val resolvedMessage = if (flow.kind == ForgeParentalFlowKind.Verify) {
        message ?: stringResource(messageRes)
    } else {
        stringResource(messageRes)
    }
    return resolvedTitle to resolvedMessage
}

private fun recoveryCodeScreenFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setRecoveryCodeScreenFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }

private fun recoveryCodeScreenToggle(
    onCheckedChange: (Boolean) -> Unit,
    checked: Boolean,
    acknowledged: MutableState<Boolean>,
) {
    onCheckedChange(!checked)
    if (!checked) setRecoveryCodeScreenFlag(acknowledged, true)
}

@Composable
private fun ParentalConfirmCheckbox(
    text: String,
    checked: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Focus state is kept locally and drives the background, border and text colours.
    var focused by remember { mutableStateOf(false) }
    val textColor = if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.text1
    val checkedDescription = stringResource(if (checked) R.string.parental_code_checked else R.string.parental_code_unchecked)
    // onFocusChanged sits before clickable, so it observes the focus target that clickable adds.
    // Background and border come before padding, so they cover the padded area. The semantics
    // expose On or Off and a spoken checked description alongside the Checkbox role.
    Row(
        modifier = modifier
            .heightIn(min = 56.dp)
            .onFocusChanged { focused = it.isFocused }
            .background(
                color = if (focused) ForgeCinematicColors.focus else ForgeCinematicColors.surface1,
                shape = RoundedCornerShape(12.dp),
            )
            .border(
                width = if (focused) ForgeCinematicFocus.ringWidth else 1.dp,
                color = if (focused) ForgeCinematicColors.focus else ForgeCinematicColors.line,
                shape = RoundedCornerShape(12.dp),
            )
            .semantics {
                toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
                stateDescription = checkedDescription
            }
            .clickable(role = Role.Checkbox, onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Visual check box: filled with the accent colour and a check glyph when checked.
        // Otherwise it is outlined in the text colour, which changes with focus.
        Box(
            modifier = Modifier
                .size(26.dp)
                .background(
                    color = if (checked) ForgeCinematicColors.accent else Color.Transparent,
                    shape = RoundedCornerShape(6.dp),
                )
                .border(
                    width = 2.dp,
                    color = if (checked) ForgeCinematicColors.accent else textColor,
                    shape = RoundedCornerShape(6.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                ForgeGlyphCheck(
                    tint = ForgeCinematicColors.textOnFocus,
                    size = 16.dp,
                    strokeWidth = 2.5.dp,
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Text(
            text = text,
            maxLines = 2,
            style = ForgeCinematicType.titleM.copy(color = textColor),
        )
    }
}
