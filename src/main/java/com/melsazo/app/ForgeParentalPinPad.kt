/*
 * Draws the PIN pad and turns on-screen key presses and remote key events into new entries passed
 * to onDigit; the caller holds the entry and passes it back in, so the pad keeps no PIN state of
 * its own. Remote keys are caught in the Column's preview key handler, which reads the newest
 * entry through rememberUpdatedState. Button clicks use the entry of the current composition. A
 * new resetKey runs the focus effect again.
 */
package com.melsazo.app

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * One width for every key keeps the three columns lined up across all four rows.
 */
private val PadKeyWidth = 80.dp

/**
 * The six-digit PIN pad of the parental flows: the entered digits as dots, keys 1–9, Delete, 0
 * and [confirmLabel], plus the remote's number and delete keys. [onDigit] receives the changed
 * entry; confirm is enabled once the PIN is complete. A new [resetKey] puts focus back on key 1.
 */
@Composable
internal fun ForgeParentalPinPad(
    entry: ForgePinEntry,
    onDigit: (ForgePinEntry) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    enabled: Boolean,
    confirmLabel: String,
    showError: Boolean,
    resetKey: Any,
) {
    // Remembered so the same requester stays attached to key 1 across recompositions.
    val firstKey = remember { FocusRequester() }
    // Runs on first composition and again whenever resetKey changes; waiting a frame lets key 1 be
    // attached before focus is requested.
    LaunchedEffect(resetKey) { requestAfterFrame(firstKey) }
    // The key handler outlives recompositions, so it reads the newest entry.
    val latestEntry by rememberUpdatedState(entry)
    // Resolved here because the semantics block below is not composable and cannot call
    // stringResource.
    val digitsEntered = stringResource(R.string.parental_pad_digits_entered, entry.length)
    Column(
        modifier = Modifier.onPreviewKeyEvent { event ->
            val native = event.nativeKeyEvent
            // Only key-down counts, so one press adds one digit and the release adds nothing; a
            // disabled pad lets every event pass on.
            if (!enabled || native.action != KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
            // Null when the key code is not a number key.
            val digit = forgePinDigitForKeyCode(native.keyCode)
            when {
                digit != null -> {
                    onDigit(latestEntry.append(digit))
                    // Returning true in the preview pass consumes the key before the focused
                    // button sees it.
                    true
                }
                // The remote's delete key removes the last digit through the same callback.
                native.keyCode == KeyEvent.KEYCODE_DEL -> {
                    onDigit(latestEntry.backspace())
                    true
                }
                else -> false
            }
        },
        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One dot per digit; the digits themselves are never shown.
        Row(
            modifier = Modifier.semantics {
                contentDescription = digitsEntered
                // Polite lets a screen reader announce the new count after its current speech
                // instead of cutting in.
                liveRegion = LiveRegionMode.Polite
            },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val tint = if (showError) ForgeCinematicColors.danger else ForgeCinematicColors.accent
            // Dots below entry.length are filled, so with three digits entered the first three are
            // filled and the rest are only outlined.
            repeat(ForgePinLength) { index ->
                Box(
                    Modifier
                        .size(14.dp)
                        .background(if (index < entry.length) tint else Color.Transparent, CircleShape)
                        .border(1.5.dp, if (showError) ForgeCinematicColors.danger else ForgeCinematicColors.text2, CircleShape),
                )
            }
        }
        // Each string is one row, and each character is both a key label and its digit; only the
        // '1' key gets the focus requester.
        listOf("123", "456", "789").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { digit ->
                    ForgeCinematicSecondaryButton(
                        text = digit.toString(),
                        onClick = { onDigit(entry.append(digit)) },
                        modifier = Modifier
                            .width(PadKeyWidth)
                            .then(if (digit == '1') Modifier.focusRequester(firstKey) else Modifier),
                        enabled = enabled,
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Delete is disabled on an empty entry.
            ForgeCinematicSecondaryButton(
                text = stringResource(R.string.parental_pad_delete),
                onClick = { onDigit(entry.backspace()) },
                modifier = Modifier.width(PadKeyWidth),
                enabled = enabled && !entry.isEmpty,
            )
            ForgeCinematicSecondaryButton(
                text = "0",
                onClick = { onDigit(entry.append('0')) },
                modifier = Modifier.width(PadKeyWidth),
                enabled = enabled,
            )
            // Confirm stays disabled until the entry is complete, so the button only calls
            // onSubmit with a full PIN.
            ForgeCinematicPrimaryButton(
                text = confirmLabel,
                onClick = onSubmit,
                modifier = Modifier.width(PadKeyWidth),
                enabled = enabled && entry.isComplete,
            )
        }
        // Cancel ignores enabled, so the flow can still be left while the pad is disabled.
        ForgeCinematicSecondaryButton(
            text = stringResource(R.string.action_cancel),
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
