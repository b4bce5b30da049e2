package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

private fun recoveryCodeScreenFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setRecoveryCodeScreenFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) { state.value = value }

/**
 * Reports the inverted value first, then latches the flag on a move from unchecked to checked.
 * Unchecking never clears it, so once set it stays true.
 */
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
    var focused by remember { mutableStateOf(false) }
    val textColor = if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.text1
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below.
    val checkedDescription = stringResource(if (checked) R.string.parental_code_checked else R.string.parental_code_unchecked)
    // onFocusChanged sits before clickable so it sees the focus state of the focusable node
    // clickable adds. Background and border come before padding so they cover the padded area.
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
                // Together with Role.Checkbox, accessibility services announce this row as a
                // checkbox with its on/off state.
                toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
                stateDescription = checkedDescription
            }
            .clickable(role = Role.Checkbox, onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unchecked, the box border uses textColor, so it follows focus like the label.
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
            // The box keeps its 26dp size either way, so checking does not shift the row.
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
