package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * The action panel has a fixed width. The text column takes the rest of the row through
 * weight(1f).
 */
private val RightColumnWidth = 300.dp

// Dialog body: the recovery code screens, or the text column beside the action panel.
@Composable
private fun ParentalFlowContent(
    eyebrow: String,
    createTitle: String,
    confirmTitle: String,
    draftState: MutableState<String>,
    onDone: () -> Unit,
    onCancel: () -> Unit,
    flowState: MutableState<ForgeParentalFlow>,
    nowState: MutableLongState,
    onForgotPin: (() -> Unit)?,
    pinState: MutableState<ForgePinEntry>
) {
    val flow = flowState.value
    val phase = flow.phase
    // ShowCode is checked first, so the recovery code screen replaces the whole layout whatever
    // the current step is.
    if (phase is ForgeParentalPhase.ShowCode) {
        RecoveryCodeScreen(
            eyebrow = eyebrow,
            code = phase.code,
            saved = phase.saved,
            onSaved = { flowState.value = flowState.value.markCodeSaved(it) },
            onFinish = { flowState.value = flowState.value.finishCode() }
        )
        return
    }
    // Recovery code entry gets its own screen unless the flow has failed. A failed recovery step
    // falls through to the column layout so the Close button can show.
    if (flowState.value.step == ForgeParentalStep.RecoveryCode && flowState.value.phase !is ForgeParentalPhase.Failed) {
        RecoveryCodeEntryScreen(
            eyebrow = eyebrow,
            title = flowTexts(flowState.value, createTitle, confirmTitle).first,
            body = flowTexts(flowState.value, createTitle, confirmTitle).second,
            flow = flowState.value,
            now = nowState.longValue,
            draft = draftState.value,
            onDraftChange = { draftState.value = it },
            onSubmit = { submitRecoveryCode(onDone, flowState, draftState) },
            onCancel = onCancel
        )
        return
    }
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
            // The step counter shows only for flows with more than one step, and only while the
            // phase is Input.
            if (flowState.value.stepCount > 1 && flowState.value.phase == ForgeParentalPhase.Input) {
                Text(
                    stringResource(R.string.parental_step, flowState.value.stepNumber, flowState.value.stepCount),
                    style = ForgeCinematicType.caption
                )
            }
            // This pushes the status line and the Forgot PIN button to the bottom of the column,
            // which is at least 360dp tall.
            Spacer(Modifier.weight(1f))
            FlowStatusLine(flowState.value, nowState.longValue)
            // Forgot PIN is offered only when a handler is supplied and input is still being
            // taken.
            if (onForgotPin != null && flowState.value.phase == ForgeParentalPhase.Input) {
                ForgeCinematicPrimaryButton(stringResource(R.string.parental_action_forgot_pin), onForgotPin)
            }
        }
        Spacer(Modifier.width(36.dp))
        Box(
            modifier = Modifier.width(RightColumnWidth),
            contentAlignment = Alignment.Center
        ) {
            // ShowCode has already returned above, so here it draws nothing.
            when (flowState.value.phase) {
                is ForgeParentalPhase.ShowCode -> Unit
                is ForgeParentalPhase.Failed -> {
                    // On failure, focus moves to Close once, when this branch first enters
                    // composition, so the remote's D-pad lands on it.
                    val focus = remember { FocusRequester() }
                    LaunchedEffect(Unit) { focus.requestFocus() }
                    ForgeCinematicPrimaryButton(
                        text = stringResource(R.string.parental_close),
                        onClick = onCancel,
                        modifier = Modifier.focusRequester(focus)
                    )
                }

                else -> {
                    if (flowState.value.step == ForgeParentalStep.ConfirmIntent) {
                        ConfirmIntentPanel(
                            onCancel = onCancel,
                            onConfirm = {
                                val updated = flowState.value.confirmIntent()
                                flowState.value = updated
                            }
                        )
                    } else if (flowState.value.step != ForgeParentalStep.RecoveryCode) {
                        // The pad error is hidden on LockedOut because FlowStatusLine already
                        // shows the lock message. resetKey pairs step with inputGeneration, so it
                        // changes when either one changes.
                        ForgeParentalPinPad(
                            entry = pinState.value,
                            onDigit = { pinState.value = it },
                            onSubmit = { submitPin(onDone, flowState, pinState) },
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

@Composable
private fun ParentalEyebrow(eyebrow: String) {
    Text(
        eyebrow.uppercase(),
        style = ForgeCinematicType.caption.copy(
            color = com.melsazo.app.core.designsystem.ForgeCinematicColors.AccentGold,
            letterSpacing = 2.sp
        )
    )
}

@Composable
private fun ConfirmIntentPanel(onCancel: () -> Unit, onConfirm: () -> Unit) {
    val focus = remember { FocusRequester() }
    // Initial focus goes to the confirm button, not Cancel, on first composition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ForgeCinematicSecondaryButton(stringResource(R.string.parental_action_cancel), onCancel)
        ForgeCinematicPrimaryButton(
            text = stringResource(R.string.parental_intent_confirm),
            onClick = onConfirm,
            modifier = Modifier.focusRequester(focus)
        )
    }
}

@Composable
private fun FlowStatusLine(flow: ForgeParentalFlow, lockRemainingMillis: Long) {
    // LockedOut and InvalidCode get their own texts here. Every other error is handed to
    // ForgeParentalErrorText.
    when (val error = flow.error) {
        null -> Unit
        ForgeParentalError.LockedOut -> Text(
            stringResource(R.string.parental_error_locked, formatRemaining(lockRemainingMillis)),
            style = ForgeCinematicType.caption.copy(color = com.melsazo.app.core.designsystem.ForgeCinematicColors.Danger)
        )
        is ForgeParentalError.InvalidCode -> Text(
            stringResource(R.string.parental_error_invalid),
            style = ForgeCinematicType.caption.copy(color = com.melsazo.app.core.designsystem.ForgeCinematicColors.Danger)
        )
        else -> ForgeParentalErrorText(error)
    }
}
