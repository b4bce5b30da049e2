package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.melsazo.app.shared.parental.ParentalStatus

@Composable
fun ForgeParentalStatusDialog(
    connectionName: String,
    status: ParentalStatus,
    onClose: () -> Unit,
) {
    // Remembered so the effect and the button's modifier share one requester across
    // recompositions; a new one each pass would not be the one attached to the button.
    val primaryActionRequester = remember { FocusRequester() }
    // Move focus to the close button once the dialog has been composed.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the dialog enters composition, not when status
        // changes. Any failure is swallowed, so the dialog still shows if focus cannot move.
        runCatching { requestFocusAfterComposition(primaryActionRequester) }
    }

    ParentalDialogWindow(onClose = onClose) {
        ParentalDialogPanel {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
                horizontalAlignment = Alignment.Start,
            ) {
                ParentalEyebrow(connectionName)
                // Only Unavailable gets its own title and message; every other status shows the
                // "off" wording.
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
                    // This button and dismissing the window both call onClose, so the caller
                    // handles one exit path.
                    ForgeCinematicPrimaryButton(
                        label = stringResource(R.string.parental_close),
                        onClick = onClose,
                        modifier = Modifier.focusRequester(primaryActionRequester),
                    )
                }
            }
        }
    }
}
