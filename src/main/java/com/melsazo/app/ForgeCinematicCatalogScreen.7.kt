package com.melsazo.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode

@Composable
private fun CatalogIconButton(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable (Color) -> Unit
) {
    // Focus state is local and starts unfocused each time the button enters composition.
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.05f else 1f,
        animationSpec = tween(durationMillis = forgeMotionMs(150)),
        label = "catalog-icon-scale"
    )
    // A disabled button is dimmed to 38% alpha, refuses focus so D-pad navigation skips it, and
    // ignores clicks.
    Box(
        modifier = modifier
            .size(CatalogControlHeight)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                // Scaling in the graphics layer enlarges only the drawing, so the 5% focus growth
                // leaves the measured size from CatalogControlHeight alone and neighbouring
                // controls do not shift.
                scaleX = scale
                scaleY = scale
            }
            .alpha(if (enabled) 1f else 0.38f)
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(if (focused) ForgeCinematicColors.focus else ForgeCinematicColors.restFill)
            .semantics { this.contentDescription = contentDescription }
            .focusProperties { canFocus = enabled }
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon tint follows focus so it contrasts with the focus fill behind it.
        icon(if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.text1)
    }
}

/**
 * The when must cover every CatalogSortMode, so a new mode fails to compile until it gets a label
 * here.
 */
@Composable
private fun catalogSortLabel(mode: CatalogSortMode): String = stringResource(
    when (mode) {
        CatalogSortMode.RecentlyAdded -> R.string.catalog_sort_recent
        CatalogSortMode.OldestAdded -> R.string.catalog_sort_oldest
        CatalogSortMode.TitleAscending -> R.string.catalog_sort_az
        CatalogSortMode.TitleDescending -> R.string.catalog_sort_za
    }
)
