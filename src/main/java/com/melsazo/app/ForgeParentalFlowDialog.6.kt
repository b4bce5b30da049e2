package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.i18n.ForgeFormats

private fun submitRecoveryCodeFromState(
    now: () -> Long,
    flowState: MutableState<ForgeParentalFlow>,
    codeState: MutableState<String>,
) {
    // Reads the flow and the typed code at call time and passes now(), so lockout timing uses the
    // submit moment, not the last recomposition.
    updateFlow(flowState, currentFlow(flowState).submitRecoveryCode(currentText(codeState), now()))
}

private fun submitPinFromState(
    now: () -> Long,
    flowState: MutableState<ForgeParentalFlow>,
    pinState: MutableState<ForgePinEntry>,
) {
    // Same pattern as the recovery code: current PIN and a fresh timestamp, with the returned flow
    // replacing the state.
    updateFlow(flowState, currentFlow(flowState).submitPin(currentPin(pinState), now()))
}

// Status line that shows the current phase, error, or lockout countdown.
@Composable
private fun FlowStatusLine(flow: ForgeParentalFlow, now: Long) {
    val lockout = flow.error as? ForgeParentalError.LockedOut
    // Zero when there is no lockout, so every remainingSeconds > 0 check fails and nothing counts
    // down.
    val remainingSeconds = lockout?.let { forgeLockoutRemainingSeconds(it.untilMillis, now) } ?: 0L
    val s = when {
        // Submitting wins over any leftover error, so a stale message never shows while the
        // request runs.
        flow.phase == ForgeParentalPhase.Submitting -> stringResource(
            if (flow.kind == ForgeParentalFlowKind.Verify) R.string.parental_checking else R.string.parental_saving,
        )
        // Failed and ShowCode get no status text, even if an error is still set.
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
    // Red only in the Input phase. An expired lockout keeps its error but shows a neutral "try
    // again" rather than danger text.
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
        if (flow.isSubmitting) {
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

fun forgeCountdownText(seconds: Long): String = ForgeFormats.timer(seconds)
