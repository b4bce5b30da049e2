package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

/**
 * The mark a selector dialog shows under the option currently chosen.
 */
internal const val selectedOptionMark = "✓"

/**
 * A group of setting rows under an optional header.
 */
@Composable
internal fun SettingSection(
    title: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
        horizontalAlignment = Alignment.Start,
    ) {
        title?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = ForgeCinematicSpacing.s8),
                style = ForgeCinematicType.eyebrow,
                maxLines = 1,
            )
        }
        content()
    }
}

/**
 * A focusable row with a title, an optional description under it and an optional trailing slot.
 * It has the cinematic card look: focus turns it white with dark text, and a selected row at rest
 * takes the accent. Texts use Color.Unspecified where they follow the row's content colour.
 */
@Composable
internal fun SettingRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    ForgeCinematicClickable(
        ForgeCinematicVariant.Card,
        onClick,
        modifier.fillMaxWidth(),
        enabled,
        selected,
        RoundedCornerShape(ForgeCinematicShapes.card),
        ForgeCinematicFocus.RowScale,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = ForgeCinematicSpacing.s18, vertical = ForgeCinematicSpacing.s12),
            horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = ForgeCinematicType.titleM.copy(color = Color.Unspecified),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                description?.let {
                    // Dimmer than the title, in whatever colour the row's state gives.
                    Text(
                        text = it,
                        style = ForgeCinematicType.caption.copy(color = LocalContentColor.current.copy(alpha = 0.72f)),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            trailing?.invoke()
        }
    }
}

/**
 * A row that shows the current value of a setting and opens its selector.
 */
@Composable
internal fun SettingSelector(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    enabled: Boolean = true,
) {
    SettingRow(
        title = label,
        onClick = onClick,
        modifier = modifier,
        description = description,
        enabled = enabled,
        trailing = {
            Text(
                text = value,
                modifier = Modifier.widthIn(max = 240.dp),
                style = ForgeCinematicType.label.copy(color = Color.Unspecified),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}

/**
 * An on/off setting; a click flips it. The trailing pill shows the state, and accessibility
 * services read it as a toggle.
 */
@Composable
internal fun SettingSwitch(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    SettingRow(
        title = label,
        onClick = { onCheckedChange(!checked) },
        modifier = modifier.semantics { toggleableState = ToggleableState(checked) },
        description = description,
        trailing = {
            val contentColor = LocalContentColor.current
            Box(
                modifier = Modifier
                    .size(width = 40.dp, height = 22.dp)
                    .clip(CircleShape)
                    .background(if (checked) ForgeCinematicColors.accent else ForgeCinematicColors.restFill)
                    .border(1.dp, contentColor.copy(alpha = 0.3f), CircleShape)
                    .padding(3.dp),
                contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
            ) {
                Box(
                    Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(if (checked) ForgeCinematicColors.textOnFocus else contentColor),
                )
            }
        },
    )
}

/**
 * A label and its value on one line; it takes no focus.
 */
@Composable
internal fun SettingInformationRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ForgeCinematicSpacing.s18, vertical = ForgeCinematicSpacing.s8),
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = ForgeCinematicType.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = value,
            style = ForgeCinematicType.body.copy(color = ForgeCinematicColors.text1),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The dialog's panel: a bordered surface with a title over the content.
 */
@Composable
private fun SettingDialogPanel(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(ForgeCinematicShapes.tile)
    Column(
        modifier = Modifier
            .width(460.dp)
            .clip(shape)
            .background(ForgeCinematicColors.surface1)
            .border(1.dp, ForgeCinematicColors.lineStrong, shape)
            .padding(ForgeCinematicSpacing.s24),
        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s16),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            style = ForgeCinematicType.titleL,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        content()
    }
}

/**
 * Lists the options of a setting; the current one carries the selected mark and takes focus
 * when the dialog opens. Choosing an option calls onSelect; Back calls onDismiss.
 */
@Composable
internal fun <T> SettingSelectorDialog(
    title: String,
    options: List<T>,
    currentValue: T,
    valueLabel: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    val selectedIndex = options.indexOf(currentValue)
    val requesters = remember(options.size) { List(options.size) { FocusRequester() } }
    @Suppress("UNCHECKED_CAST")
    val optionItem = SettingSelectorOptionItem(
        items = options,
        selectedIndex = selectedIndex,
        label = { option -> valueLabel(option as T) },
        requesters = requesters,
        onSelect = { option -> onSelect(option as T) },
    )
    Dialog(onDismissRequest = onDismiss) {
        // Inside the dialog, so the rows it waits for are in the same composition.
        LaunchedEffect(options.size, selectedIndex) {
            requesters.getOrNull(selectedIndex.coerceAtLeast(0))?.requestAfterFrame()
        }
        SettingDialogPanel(title) {
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
            ) {
                items(
                    count = options.size,
                    key = SettingSelectorKeyLookup({ index, _ -> index }, options),
                    contentType = SettingSelectorContentType(options),
                ) { index -> optionItem(this, index) }
            }
        }
    }
}

/**
 * Asks before an action is carried out. A destructive confirmation starts on the dismiss button,
 * so a stray press keeps what the action would remove; otherwise focus starts on confirm.
 */
@Composable
internal fun SettingConfirmationDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    dismissLabel: String? = null,
) {
    val confirmFocus = remember { FocusRequester() }
    val dismissFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        LaunchedEffect(destructive) {
            (if (destructive) dismissFocus else confirmFocus).requestAfterFrame()
        }
        SettingDialogPanel(title) {
            Text(
                text = message,
                style = ForgeCinematicType.body,
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12)) {
                ForgeCinematicSecondaryButton(
                    text = dismissLabel ?: stringResource(R.string.action_cancel),
                    onClick = onDismiss,
                    modifier = Modifier.focusRequester(dismissFocus),
                )
                ForgeCinematicPrimaryButton(
                    text = confirmLabel,
                    onClick = onConfirm,
                    modifier = Modifier.focusRequester(confirmFocus),
                )
            }
        }
    }
}
