package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.Locale

// The recovery code screen. It shows the recovery code in wrapped lines, the saved checkbox,
// the continue button, and the focus handling that moves the cursor between them.
@Composable private fun RecoveryCodeScreen(
    connectionName: String,
    code: ForgeRecoveryCode,
    saved: Boolean,
    onSavedChange: (Boolean) -> Unit,
    onContinue: () -> Unit
) {
    val c = ForgeCinematicColors
    val confirmFocus = remember { FocusRequester() }
    val continueFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Focus starts on the saved checkbox. A failed request is swallowed, so the screen still
        // shows without an initial focus.
        runCatching { confirmFocus.requestFocusAfterComposition() }
    }
    var focusContinue by remember { mutableStateOf(false) }
    // The request runs in this effect instead of the click handler, so it happens after the
    // recomposition that applies the new saved value and enables the continue button. Resetting
    // the flag to false lets the next check trigger the effect again.
    LaunchedEffect(focusContinue) {
        if (!focusContinue) return@LaunchedEffect
        runCatching { continueFocus.requestFocusAfterComposition() }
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
            // Wrapping follows the width left inside the 20dp horizontal padding. A narrower box
            // splits the code into more lines.
            val groups = forgeRecoveryCodeLines(code.reveal(), maxWidthDp = maxWidth.value.toInt())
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
                groups.forEach { line ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The dash goes only between groups on the same line, never before the
                        // first group of a line.
                        line.forEachIndexed { index, value ->
                            if (index > 0) {
                                Text(
                                    text = "–",
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    style = ForgeCinematicType.titleL.copy(color = c.text3, fontSize = 26.sp)
                                )
                            }
                            // Each group stays on one line (monospace, no soft wrap, one line at
                            // most). All line breaking is done by forgeRecoveryCodeLines, never
                            // inside a group.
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
            // Pressing right moves focus explicitly to the continue button across the spacer, and
            // the button's left links back to the checkbox.
            ParentalConfirmCheckbox(
                text = recoveryCodeSavedLabel,
                checked = saved,
                onClick = {
                    onSavedChange(!saved)
                    // Once the code is marked saved, move focus on to the continue button
                    if (!saved) {
                        // The saved value here is the one from before the toggle, so this runs
                        // only when the box becomes checked. Unchecking leaves focus where it is.
                        focusContinue = true
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(confirmFocus)
                    .focusProperties { right = continueFocus }
            )
            Spacer(Modifier.width(24.dp))
            // Continue stays disabled until the code is marked saved.
            ForgeCinematicPrimaryButton(
                text = stringResource(R.string.parental_continue),
                onClick = onContinue,
                modifier = Modifier
                    .focusRequester(continueFocus)
                    .focusProperties { left = confirmFocus },
                enabled = saved
            )
        }
        // The polite live region lets screen readers announce the new hint when saved changes.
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
