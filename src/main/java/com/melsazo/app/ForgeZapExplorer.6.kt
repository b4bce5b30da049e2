package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

// Heart tint used while the tab has focus.
private val GoldOnFocus = Color(0xFF8C6418)

/**
 * Pill tab of fixed 28dp height that reports its selected state and the Tab role to accessibility
 * services.
 */
@Composable
private fun ZapTab(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    heart: Boolean = false,
    chevron: Boolean = false,
    onClick: () -> Unit,
) {
    val c = ForgeCinematicColors
    // Set only by onFocusChanged; it drives every colour choice in this tab.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(ForgeCinematicShapes.pill)
    // Focus takes precedence over selection, matching the fill order below, so the text and
    // chevron always contrast with the current background.
    val ink = when {
        focused -> c.textOnFocus
        selected -> c.accent
        else -> c.text2
    }
    // The accent border is drawn only when the tab is selected but unfocused, because the focus
    // fill already marks the active tab.
    Row(
        modifier = modifier
            .height(28.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                when {
                    focused -> c.focus
                    selected -> c.accentSoft
                    else -> c.restFillSubtle
                },
            )
            .then(
                if (selected && !focused)
                    Modifier.border(1.dp, c.accent.copy(alpha = .45f), shape)
                else Modifier,
            )
            .semantics { this.selected = selected }
            .clickable(onClick = onClick, role = Role.Tab)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (heart) {
            ForgeTvHeartIcon(
                filled = selected,
                tint = if (focused) GoldOnFocus else c.gold,
                size = 11.dp,
            )
        }
        // weight with fill = false lets a long label shrink and ellipsize so the heart and chevron
        // keep their room, without stretching a short label.
        Text(
            text = label,
            modifier = Modifier.weight(1f, fill = false),
            style = ForgeCinematicType.label.copy(color = ink),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (chevron) {
            Text(
                text = "▾",
                style = ForgeCinematicType.caption.copy(color = ink),
            )
        }
    }
}
