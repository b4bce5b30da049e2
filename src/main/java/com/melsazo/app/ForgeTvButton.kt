/*
 * Two Compose buttons for TV remote navigation, each keeping its focus in local state and
 * restyling itself from it. ForgeTvButton wraps the TV Material Button, adding an outer border
 * that thickens and turns accent-colored on focus. It also blocks focus while disabled and keeps
 * one rounded shape in every state, so only scale and colors change. ForgeTvBackButton is a fixed
 * 42dp clickable box that stays invisible until focused, is announced as "Back", and tints
 * ForgeTvBackIcon by focus.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

@Composable
fun ForgeTvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
    compact: Boolean = false,
    focusedScale: Float = 1.02f,
    leadingContent: (@Composable () -> Unit)? = null
) {
    // Written by onFocusChanged and read by the border; it starts false, so the first frame draws
    // the 1dp unfocused border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(ForgeTvShapes.small)
    // focusProperties sits before onFocusChanged, so a disabled button never gains focus and keeps
    // the thin border; the border lives on this outer chain, outside the Button's own container.
    val focusModifier = modifier
        .focusProperties { canFocus = enabled }
        .onFocusChanged { focused = it.isFocused }
        .border(
            width = if (focused) 2.dp else 1.dp,
            color = if (focused) ForgeTvColors.accent else ForgeTvColors.border,
            shape = shape
        )
    // pressedScale equals focusedScale, so pressing a focused button with the default 1.02f adds
    // no further growth. Every shape slot gets the same shape, so the outer border always traces
    // the container. Disabled colors ignore primary.
    Button(
        onClick = onClick,
        modifier = focusModifier,
        enabled = enabled,
        scale = ButtonDefaults.scale(
            scale = 1f,
            focusedScale = focusedScale,
            pressedScale = focusedScale,
            disabledScale = 1f,
            focusedDisabledScale = 1f
        ),
        shape = ButtonDefaults.shape(
            shape = shape,
            focusedShape = shape,
            pressedShape = shape,
            disabledShape = shape,
            focusedDisabledShape = shape
        ),
        colors = ButtonDefaults.colors(
            containerColor = if (primary) ForgeTvColors.accentStrong else ForgeTvColors.surfaceRaised,
            contentColor = ForgeTvColors.textPrimary,
            focusedContainerColor = if (primary) ForgeTvColors.accent else ForgeTvColors.surfaceElevated,
            focusedContentColor = ForgeTvColors.textPrimary,
            disabledContainerColor = ForgeTvColors.surface,
            disabledContentColor = ForgeTvColors.textMuted
        ),
        contentPadding = PaddingValues(
            horizontal = if (compact) 13.dp else 17.dp,
            vertical = if (compact) 6.dp else 8.dp
        )
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 6dp spacer exists only with leading content, so a text-only button has no
            // leading gap.
            if (leadingContent != null) {
                leadingContent()
                Spacer(Modifier.width(6.dp))
            }
            // compact gives 14sp text with 13dp by 6dp padding; otherwise it uses 15sp with 17dp
            // by 8dp.
            Text(
                text = text,
                fontSize = if (compact) 14.sp else 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
fun ForgeTvBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // No focusProperties here; clickable alone makes the box focusable, so it is always reachable.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(ForgeTvShapes.small)
    // clip comes before background so the translucent fill follows the rounded corners. The border
    // is always 2dp but transparent when unfocused, so focusing does not shift the layout.
    Box(
        modifier = modifier
            .size(42.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                if (focused) ForgeTvColors.surfaceRaised.copy(alpha = 0.82f)
                else Color.Transparent
            )
            .border(
                2.dp,
                if (focused) ForgeTvColors.accent else Color.Transparent,
                shape
            )
            .semantics { contentDescription = "Back" }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon brightens from textSecondary to textPrimary on focus, matching the accent
        // border.
        ForgeTvBackIcon(
            if (focused) ForgeTvColors.textPrimary else ForgeTvColors.textSecondary
        )
    }
}
