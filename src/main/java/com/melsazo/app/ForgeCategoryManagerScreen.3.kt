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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private val IndexRowHeight = 36.dp

@Composable
private fun IndexLabel(text: String) {
    // uppercase() ignores the device locale.
    Text(
        text = text.uppercase(),
        style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, fontSize = 10.sp),
        maxLines = 1,
        modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
    )
}

@Composable
private fun IndexRow(
    label: String,
    trailing: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    val c = ForgeCinematicColors
    // Local focus flag, updated from onFocusChanged, that drives the label, background, marker and
    // trailing colors.
    var focused by remember { mutableStateOf(false) }
    // Focus wins over selection, and selection over danger, so a selected danger row shows the
    // accent color and any focused row shows the focus text color.
    val labelColor = when {
        focused -> c.textOnFocus
        selected -> c.accent
        danger -> c.danger
        else -> c.text1
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IndexRowHeight)
            .alpha(if (enabled) 1f else 0.38f)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    // Same precedence as the label color, so text and background never disagree.
                    focused -> c.focus
                    selected -> c.accentSoft
                    else -> Color.Transparent
                },
            )
            .semantics { if (selected) this.selected = true }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selection is quiet: a slim accent marker plus tinted text.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(16.dp)
                .background(
                    color = if (selected && !focused) c.accent else Color.Transparent,
                    shape = RoundedCornerShape(2.dp),
                ),
        )
        // The marker is always laid out, even when transparent, so labels line up whether or not a
        // row is selected.
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the label all leftover width, so a long label ellipsizes and the
        // trailing text stays at the right edge.
        Text(
            text = label,
            style = ForgeCinematicType.label.copy(color = labelColor, fontSize = 14.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // A null trailing value draws nothing, and the label takes the full width.
        if (trailing != null) {
            Text(
                text = trailing,
                style = ForgeCinematicType.caption.copy(
                    color = if (focused) c.textOnFocus.copy(alpha = 0.7f) else c.text3,
                ),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun OrderState(custom: Boolean, strings: ManagerStrings) {
    Row(
        modifier = Modifier.padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 6dp box with 3dp corners is a full circle.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(
                    color = if (custom) ForgeCinematicColors.accent else ForgeCinematicColors.text3,
                    shape = RoundedCornerShape(3.dp),
                ),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (custom) strings.orderCustom else strings.orderProvider,
            style = ForgeCinematicType.caption,
            maxLines = 1,
        )
    }
}
