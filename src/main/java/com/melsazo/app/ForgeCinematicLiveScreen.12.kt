package com.melsazo.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * Pill-shaped button. When text is null it is icon-only and square, sized ActionHeight on each
 * side, with no horizontal padding.
 */
@Composable
private fun LiveActionButton(
    text: String?,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    icon: @Composable (Color) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Focus grows the button by 5% through a layer transform, so neighbours do not move.
    val scale by animateFloatAsState(if (focused) 1.05f else 1f, tween(forgeMotionMs(150)), label = "live-action-scale")
    val shape = RoundedCornerShape(ForgeCinematicShapes.pill)
    // Focus takes priority over selection, so a focused selected button shows textOnFocus, not
    // gold.
    val foreground = when {
        focused -> ForgeCinematicColors.textOnFocus
        selected -> ForgeCinematicColors.gold
        else -> ForgeCinematicColors.text1
    }
    // onFocusChanged and focusProperties sit before clickable so they apply to the focus target
    // clickable adds. When disabled, canFocus is false and D-pad navigation skips the button. The
    // scale layer sits before clip and background, so both grow with focus.
    Row(
        modifier = modifier
            .height(ActionHeight)
            // Icon-only buttons are square.
            .then(if (text == null) Modifier.width(ActionHeight) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .alpha(if (enabled) 1f else 0.38f)
            .clip(shape)
            .background(
                when {
                    // Focus hides the primary and selected tints. The primary accent border is
                    // also dropped while focused.
                    focused -> ForgeCinematicColors.focus
                    primary -> ForgeCinematicColors.accent.copy(alpha = 0.20f)
                    selected -> ForgeCinematicColors.gold.copy(alpha = 0.14f)
                    else -> ForgeCinematicColors.restFill
                },
            )
            .then(
                if (primary && !focused) Modifier.border(1.dp, ForgeCinematicColors.accent.copy(alpha = 0.55f), shape)
                else Modifier,
            )
            .semantics { this.contentDescription = contentDescription }
            .focusProperties { canFocus = enabled }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (text == null) 0.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon gets the same foreground colour as the label, so both change together on focus
        // and selection.
        icon(foreground)
        if (text != null) {
            Text(
                text = text,
                style = ForgeCinematicType.label.copy(color = foreground, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
