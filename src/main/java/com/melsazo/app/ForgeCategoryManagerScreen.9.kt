package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text

@Composable
private fun RenameDialog(
    row: ForgeCategoryRow,
    initialDraft: String,
    strings: ManagerStrings,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val saveFocusRequester = remember { FocusRequester() }
    // Keyed by row.id, so the draft and error reset when the dialog shows a different row. A new
    // initialDraft for the same row does not reset them.
    var draft by remember(row.id) { mutableStateOf(initialDraft) }
    var error by remember(row.id) { mutableStateOf(false) }

    // Saves the validated alias, not the raw draft. A rejected draft shows the error and keeps the
    // dialog open.
    fun save() {
        val validated = forgeCategoryAliasToSave(draft)
        if (validated == null) {
            error = true
        } else {
            error = false
            onSave(validated)
        }
    }

    // Dismissing the dialog (back or outside tap) acts the same as Cancel and discards the draft.
    Dialog(onDismissRequest = onCancel) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .width(560.dp)
                    .background(ForgeCinematicColors.surface2, RoundedCornerShape(ForgeCinematicShapes.tile))
                    .padding(ForgeCinematicSpacing.s24),
                verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(strings.renameTitle, style = ForgeCinematicType.titleL)
                // The original name stays visible so the alias can be compared against it.
                Text(
                    strings.original(row.entry.originalName),
                    style = ForgeCinematicType.caption,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Input is capped at 80 characters. The error is rechecked on typing only while it
                // is already shown, so it can clear as the text becomes valid but never appears
                // before a save attempt.
                ForgeTvSearchField(
                    value = draft,
                    onValueChange = {
                        draft = it.take(80)
                        if (error) error = forgeCategoryAliasToSave(draft) == null
                    },
                    placeholder = strings.renameField,
                    testTag = "category-rename-${row.id}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    singleLine = true,
                    focusRequester = focusRequester,
                    downFocusRequester = FocusRequester.Cancel,
                    onDownPressed = {},
                    // The Save button may not be attached yet, so a failed focus request is ignored.
                    onRightPressed = { runCatching { saveFocusRequester.requestFocus() } },
                )
                // A single space keeps this line's height reserved, so the buttons do not shift
                // when the error appears.
                Text(
                    if (error) strings.renameEmpty else " ",
                    maxLines = 1,
                    style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.danger),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12, Alignment.End),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    ForgeCinematicSecondaryButton(
                        text = strings.cancel,
                        onClick = onCancel,
                    )
                    ForgeCinematicPrimaryButton(
                        text = strings.save,
                        modifier = Modifier.focusRequester(saveFocusRequester),
                        onClick = { save() },
                    )
                }
            }
        }
    }
}
