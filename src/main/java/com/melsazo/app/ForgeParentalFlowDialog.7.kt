package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource

// Confirmation panel with cancel and confirm buttons; initial focus goes to cancel.
@Composable
private fun ConfirmIntentPanel(onCancel: () -> Unit, onConfirm: () -> Unit) {
    val primaryFocus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the panel enters composition, not on every
    // recomposition. A failed request is swallowed and leaves focus where it was.
    LaunchedEffect(Unit) { runCatching { primaryFocus.requestFocusAfterComposition() } }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cancel holds the requester, so pressing select right away cancels rather than confirms
        // disabling parental controls.
        ForgeCinematicSecondaryButton(
            label = stringResource(R.string.action_cancel),
            onClick = onCancel,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(primaryFocus),
        )
        ForgeCinematicPrimaryButton(
            label = stringResource(R.string.parental_disable_confirm),
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
