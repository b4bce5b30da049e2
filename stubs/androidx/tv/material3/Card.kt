/*
 * Stand-in for androidx.tv.material3, which no registry reached by this build serves. It holds
 * only the members this app calls, written from its call sites; focus, press and click are handed
 * on to compose foundation, colours to the compose material3 theme. This file: Card, FilterChip
 * and ListItem, built on the clickable surface of Surface.kt.
 */
package androidx.tv.material3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * The theme's surface colours at rest, the inverse (primary on onPrimary) while focused or
 * selected.
 */
@Composable
private fun tvThemeColors(selected: Boolean): TvStateValues<TvStateColors> {
    val scheme = androidx.compose.material3.MaterialTheme.colorScheme
    return ClickableSurfaceDefaults.colors(
        containerColor = if (selected) scheme.secondaryContainer else scheme.surfaceVariant.copy(alpha = 0.4f),
        contentColor = if (selected) scheme.onSecondaryContainer else scheme.onSurface,
        focusedContainerColor = scheme.onSurface,
        focusedContentColor = scheme.surface,
        disabledContainerColor = Color.Transparent,
        disabledContentColor = scheme.onSurface.copy(alpha = 0.38f),
    )
}

/** A card that grows slightly while focused; its content is a column. */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    TvClickableSurface(
        onClick, onLongClick, modifier, true, null, Role.Button,
        ClickableSurfaceDefaults.shape(shape), tvThemeColors(false),
        ClickableSurfaceDefaults.scale(focusedScale = 1.05f), ClickableSurfaceDefaults.border(),
    ) {
        Column(Modifier.padding(12.dp), content = content)
    }
}

/** A pill that shows whether it is selected. */
@Composable
fun FilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val shape = RoundedCornerShape(50)
    TvClickableSurface(
        onClick, null, modifier, true, selected, Role.Checkbox,
        ClickableSurfaceDefaults.shape(shape), tvThemeColors(selected),
        ClickableSurfaceDefaults.scale(), ClickableSurfaceDefaults.border(),
    ) {
        Row(
            Modifier.padding(PaddingValues(horizontal = 12.dp, vertical = 6.dp)),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** A row of a list, showing its headline; selection is marked like a chip's. */
@Composable
fun ListItem(
    selected: Boolean,
    onClick: () -> Unit,
    headlineContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(8.dp)
    TvClickableSurface(
        onClick, onLongClick, modifier, true, selected, Role.Button,
        ClickableSurfaceDefaults.shape(shape), tvThemeColors(selected),
        ClickableSurfaceDefaults.scale(), ClickableSurfaceDefaults.border(),
    ) {
        Row(
            Modifier.heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CompositionLocalProvider(
                androidx.compose.material3.LocalTextStyle provides
                    androidx.compose.material3.MaterialTheme.typography.titleMedium,
                content = headlineContent,
            )
        }
    }
}
