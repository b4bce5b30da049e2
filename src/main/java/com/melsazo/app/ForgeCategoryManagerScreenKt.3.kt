/*
 * Shows a modal dialog for editing a category row's name and passes the accepted text back to the
 * caller. The draft text and an error flag live in state keyed by the row id. Typing updates the
 * draft and clears the error, while the Save button and the keyboard Done action both run the same
 * local save step. That step runs the draft through forgeCategoryAliasToSave and either hands the
 * result to onSave or sets the error flag, which shows an inline message. Focus moves into the
 * text field one frame after the dialog opens.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
private fun RenameDialog(
    row: ForgeCategoryRow,
    strings: ManagerStrings,
    onCancel: () -> Unit,
    onSave: (String) -> Unit
) {
    // Keyed on row.id, so opening the dialog for a different row resets the draft to that row's
    // name instead of keeping text typed for the previous row.
    var draft by remember(row.id) { mutableStateOf(row.name) }
    var error by remember(row.id) { mutableStateOf(false) }
    val inputFocusRequester = remember { FocusRequester() }
    // The field, the Cancel button and the Save button all pass this requester to tvForHandoff.
    // Remembering it keeps the same instance across recompositions.
    val saveFocusRequester = remember { FocusRequester() }
    // Save runs through this one path. A null alias leaves the dialog open with the error shown.
    // On success it only calls onSave, so the caller decides whether the dialog closes.
    fun save() {
        val alias = forgeCategoryAliasToSave(draft)
        if (alias == null) {
            error = true
        } else {
            onSave(alias)
        }
    }

    LaunchedEffect(row.id) {
        // Wait one frame so the field is attached before requesting focus.
        withFrameNanos { }
        // runCatching swallows a failed focus request, such as one made while the requester is
        // still unattached. The dialog then opens without focus instead of crashing.
        runCatching { inputFocusRequester.requestFocus() }
    }

    // With the platform default width turned off, the frame sets its own width. A back press or
    // outside tap goes to onCancel, the same as the Cancel button.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ForgeCategoryDialogFrame(
            title = strings.rename,
            subtitle = row.sourceName,
            closeLabel = strings.cancel,
            onClose = onCancel,
            footer = {
                Button(
                    onClick = onCancel,
                    modifier = Modifier
                        .tvForHandoff(FocusRequester.Default, saveFocusRequester)
                        .tvFocusable(shape = RoundedCornerShape(ForgeTvDimens.RadiusLg)),
                    shape = RoundedCornerShape(ForgeTvDimens.RadiusLg),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.Transparent, contentColor = ForgeColors.Ink)
                ) { Text(strings.cancel, fontWeight = FontWeight.ExtraBold, color = ForgeColors.Ink) }
                Button(
                    onClick = { save() },
                    modifier = Modifier
                        .tvForHandoff(saveFocusRequester, FocusRequester.Default)
                        .tvFocusable(shape = RoundedCornerShape(ForgeTvDimens.RadiusLg)),
                    shape = RoundedCornerShape(ForgeTvDimens.RadiusLg),
                    colors = ButtonDefaults.buttonColors(containerColor = ForgeColors.Accent, contentColor = ForgeColors.Ink)
                ) { Text(strings.save, fontWeight = FontWeight.ExtraBold, color = ForgeColors.Ink) }
            }
        ) {
            // Any edit clears the error at once. The message comes back only after the next failed
            // save.
            OutlinedTextField(
                value = draft,
                onValueChange = {
                    draft = it
                    if (error) error = false
                },
                singleLine = true,
                label = { Text(strings.renameTitle, color = ForgeColors.Muted, fontWeight = FontWeight.ExtraBold) },
                placeholder = { Text(strings.aliasHelp, fontWeight = FontWeight.ExtraBold) },
                isError = error,
                colors = forgeCategoryFieldColors(),
                shape = RoundedCornerShape(ForgeTvDimens.RadiusMd),
                textStyle = LocalTextStyle.current.copy(fontWeight = FontWeight.ExtraBold, color = ForgeColors.Ink, fontSize = 24.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { save() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(76.dp)
                    .tvForHandoff(FocusRequester.Default, saveFocusRequester, inputFocusRequester)
                    .tvFocusable(shape = RoundedCornerShape(ForgeTvDimens.RadiusMd))
            )
            // Appears below the field only while the error flag is set by a rejected save.
            if (error) Text(strings.aliasEmpty, color = ForgeColors.Coral, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
