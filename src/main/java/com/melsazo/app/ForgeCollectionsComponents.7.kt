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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import kotlin.text.take

@Composable
private fun ForgeCollectionNameDialog(
    title: String,
    accent: String,
    initialName: String,
    onDismiss: () -> Unit,
    saveLabel: String,
    onSave: (String) -> Unit
) {
    // Keyed on initialName, so a new initial name discards whatever was typed for the previous
    // one.
    val nameState = remember(initialName) { mutableStateOf(initialName) }
    // Starts false, so an empty initial name shows no error until the user tries to save.
    val errorState = remember { mutableStateOf(false) }
    val nameRequester = remember { FocusRequester() }
    val saveRequester = remember { FocusRequester() }

    // Shows the empty-name error instead of saving when the name is not usable.
    fun save() {
        val name = forgeCollectionNameToSave(nameState.value)
        if (name == null) {
            errorState.value = true
        } else {
            errorState.value = false
            onSave(name)
        }
    }

    // Focus goes to the name field once, on first composition. A failed request is caught so it
    // cannot crash the dialog.
    LaunchedEffect(Unit) {
        runCatching { nameRequester.requestFocus() }
    }

    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .width(560.dp)
                    .background(ForgeCinematicColors.surface2, RoundedCornerShape(ForgeCinematicShapes.tile))
                    .padding(ForgeCinematicSpacing.s24),
                verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12)
            ) {
                Text(
                    stringResource(R.string.collections_eyebrow).uppercase(),
                    style = ForgeCinematicType.eyebrow,
                    maxLines = 1
                )
                Text(title, style = ForgeCinematicType.titleL)
                val fieldLabel = stringResource(R.string.collections_name_field)
                // Edits are capped at 80 characters. The error is only rechecked while it is
                // already showing, so it never appears before the first save attempt and clears as
                // soon as the text becomes usable.
                ForgeTvSearchField(
                    query = nameState.value,
                    onQueryChange = {
                        nameState.value = it.take(80)
                        if (errorState.value) errorState.value = forgeCollectionNameToSave(nameState.value) == null
                    },
                    placeholder = fieldLabel,
                    testTag = "collection-name-${accent}",
                    fieldFocus = nameRequester,
                    nextFocus = FocusRequester.Cancel,
                    onBack = { },
                    onClear = { runCatching { saveRequester.requestFocus() } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    showLabel = true
                )
                // A single space stands in when there is no error, so the caption keeps its height
                // and the buttons do not shift when the message appears.
                Text(
                    text = if (errorState.value) stringResource(R.string.collections_name_empty) else " ",
                    style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.danger),
                    maxLines = 1
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12, Alignment.End)
                ) {
                    ForgeCinematicSecondaryButton(stringResource(R.string.action_cancel), onClick = onDismiss)
                    ForgeCinematicPrimaryButton(
                        text = saveLabel,
                        modifier = Modifier.focusRequester(saveRequester),
                        onClick = { save() }
                    )
                }
            }
        }
    }
}
