/*
 * Shows an outlined monospace text field for the recovery code. Each edit passes through
 * forgeRecoveryCodeInput before it reaches onValueChange, and the field draws the caller's value.
 * The border shows error first, then focus, and Done on the keyboard calls onSubmit.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Entry field for the 20-character recovery code. Separators and lower case are normalized away
 * as the code is typed, so [onValueChange] only ever receives the bare code; Done submits.
 */
@Composable
internal fun ForgeParentalRecoveryCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // Set by onFocusChanged on the field and read for the border colour and width, so it must live
    // across recompositions.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Error wins over focus, so a focused field with an error still shows the danger colour.
    val border = when {
        isError -> ForgeCinematicColors.danger
        focused -> ForgeCinematicColors.focus
        else -> ForgeCinematicColors.line
    }
    // The field shows the value passed in, not the typed text, so the text only changes once the
    // caller stores the normalized string.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(forgeRecoveryCodeInput(it)) },
        enabled = enabled,
        singleLine = true,
        textStyle = ForgeCinematicType.titleL.copy(
            color = ForgeCinematicColors.text1,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 3.sp,
        ),
        cursorBrush = SolidColor(ForgeCinematicColors.accent),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .background(ForgeCinematicColors.surface1, shape)
            .border(if (focused) ForgeCinematicFocus.ringWidth else 1.dp, border, shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        decorationBox = { field ->
            Box {
                // The hint shows only while the value is empty; field() is drawn after it in the
                // same Box, so the cursor appears on top of the hint.
                if (value.isEmpty()) {
                    Text(
                        stringResource(R.string.parental_recovery_field),
                        style = ForgeCinematicType.titleL.copy(color = ForgeCinematicColors.text3),
                    )
                }
                // field() draws the editable text and cursor, and BasicTextField expects the
                // decoration box to call it exactly once.
                field()
            }
        },
    )
}
