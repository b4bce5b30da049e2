package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
private fun LockIndexRow(
    label: String,
    trailing: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    accent: Boolean = false
) {
    var focused by remember { mutableStateOf(false) }
    // Focus wins over every other state, and selected or accent wins over danger, so a selected
    // danger row shows the accent color.
    val labelColor = when {
        focused -> ForgeCinematicColors.textOnFocus
        selected || accent -> ForgeCinematicColors.accent
        danger -> ForgeCinematicColors.danger
        else -> ForgeCinematicColors.text1
    }
    // Padding comes after the background and the click handler, so it insets only the content. The
    // focus fill and the click area still span the whole row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(38.dp)
            .alpha(if (enabled) 1f else 0.38f)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    focused -> ForgeCinematicColors.focus
                    selected -> ForgeCinematicColors.accentSoft
                    else -> Color.Transparent
                }
            )
            .semantics(mergeDescendants = false) {
                // Only selected rows report the selected state. Unselected rows leave it unset
                // instead of reporting false.
                if (selected) this.selected = true
            }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The bar stays 3dp wide even when transparent, so labels line up across selected and
        // unselected rows. It hides while focused because the focus background already marks the
        // row.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(16.dp)
                .background(
                    if (selected && !focused) ForgeCinematicColors.accent else Color.Transparent,
                    RoundedCornerShape(2.dp)
                )
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f with ellipsis lets a long label shrink, so the trailing text stays fully
        // visible.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = ForgeCinematicType.label.copy(color = labelColor, fontSize = 14.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (trailing != null) {
            Text(
                text = trailing,
                style = ForgeCinematicType.caption.copy(
                    color = if (focused) ForgeCinematicColors.textOnFocus.copy(alpha = 0.7f)
                    else ForgeCinematicColors.text3
                ),
                maxLines = 1
            )
        }
    }
}


@Composable
private fun PendingState(count: Int, strings: LockStrings) {
    Row(
        modifier = Modifier.padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 3dp corner on a 6dp box makes a circle.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(
                    if (count > 0) ForgeCinematicColors.accent else ForgeCinematicColors.text3,
                    RoundedCornerShape(3.dp)
                )
        )
        Spacer(Modifier.width(8.dp))
        // Any count above zero uses the plural, with count passed as both the quantity and the
        // format argument. Zero or a negative count falls back to noPending.
        Text(
            text = if (count > 0) pluralStringResource(R.plurals.parental_lock_pending, count, count)
            else strings.noPending,
            style = ForgeCinematicType.caption,
            maxLines = 1
        )
    }
}
