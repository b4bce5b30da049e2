package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

@Composable
private fun LockActionBar(
    actions: ForgeLockActions,
    strings: LockStrings,
    cancelFocus: FocusRequester,
    saveFocus: FocusRequester,
    leftFocus: FocusRequester,
    onUp: () -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    // This is a preview handler, so it runs before the focused button sees the key. DPAD_UP from
    // any control in the bar calls onUp and is consumed. Other keys return false and pass through.
    Row(
        Modifier
            .fillMaxWidth()
            .background(ForgeCinematicColors.surface1, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .onPreviewKeyEvent { event -> if (isKeyDown(event, android.view.KeyEvent.KEYCODE_DPAD_UP)) { onUp(); true } else false },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PendingState(actions.pending, strings)
        // The weighted spacer pushes both buttons to the end of the row and keeps the pending
        // state at the start.
        Spacer(Modifier.weight(1f))
        ForgeCinematicSecondaryButton(
            stringResource(R.string.action_cancel),
            onCancel,
            Modifier
                .focusRequester(cancelFocus)
                .focusProperties { left = leftFocus; right = saveFocus },
            enabled = actions.canCancel
        )
        Spacer(Modifier.width(12.dp))
        // While cancel is disabled, left from Save goes straight to leftFocus and skips the cancel
        // button. Right is cancelled, so focus cannot move past Save.
        ForgeCinematicPrimaryButton(
            strings.save,
            onSave,
            Modifier
                .focusRequester(saveFocus)
                .focusProperties { left = if (actions.canCancel) cancelFocus else leftFocus; right = FocusRequester.Cancel },
            enabled = actions.canSave
        )
    }
}

@Composable
private fun LockCenterMessage(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text,
            Modifier.width(460.dp),
            textAlign = TextAlign.Center,
            style = ForgeCinematicType.body
        )
    }
}
