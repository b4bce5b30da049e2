/*
 * Private Compose pieces for a TV parental-control dialog: an uppercase gold caption heading, a
 * two-button confirm panel that takes focus when it first appears, and a status line that turns
 * the flow's current error into red caption text. The status line only formats the remaining
 * lockout time, so the caller must supply it.
 */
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

private val RightColumnWidth = 300.dp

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
    // The effect keyed on Unit runs once when the panel enters composition, so initial D-pad focus
    // lands on the confirm button even though Cancel is placed above it.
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
    // A null error draws nothing, and LockedOut and InvalidCode get their own strings. Any other
    // error goes to ForgeParentalErrorText.
    when (val error = flow.error) {
        null -> Unit
        is ForgeParentalError.LockedOut -> Text(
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
