package com.melsazo.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.melsazo.app.shared.preferences.collections.UserCollection

@Composable
private fun LibraryCard(
    collection: UserCollection,
    catalog: ForgeCollectionCatalog,
    moving: Boolean,
    dimmed: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onMenu: (TvContextMenuInputState) -> Unit,
    modifier: Modifier,
) {
    val colors = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    // The card grows only when it is focused and not moving, so a moving card keeps its size under
    // its accent border.
    val scale by animateFloatAsState(
        targetValue = if (focused && !moving) 1.04f else 1f,
        animationSpec = tween(forgeMotionMs(150)),
        label = "collection-cover-scale",
    )
    val art by rememberCollectionCoverArt(collection, catalog)
    // The columns are rebuilt only when the cover art changes.
    val columns = remember(art) { forgeCollectionCoverColumns(art) }
    // The counts are recomputed only when the entries change, not on every focus or scale
    // recomposition.
    val counts = remember(collection.entries) { forgeCollectionCounts(collection) }
    // This line also serves as the accessibility state description.
    val countLine = forgeCollectionCountLine(counts)
    val coverShape = RoundedCornerShape(ForgeCinematicShapes.tile)
    val cardLabel = stringResource(R.string.collections_hint_options)
    // The card is raised above its neighbours while focused so the 1.04 scale draws over them.
    // onFocused fires only on the unfocused-to-focused change, so repeated focus events do not
    // call it again.
    Box(
        modifier = modifier
            .zIndex(if (focused) 1f else 0f)
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .alpha(if (dimmed) 0.45f else 1f)
            .onFocusChanged(onFocusChanged = { focusInfo ->
                val state = focusInfo.isFocused
                if (state && !focused) { focused = true; onFocused() }
                if (!state) focused = false
            })
            .semantics { stateDescription = countLine }
            .forgeMenuKey { onMenu(TvContextMenuInputState.Armed) }
            .forgeTvRowPressable(onClick = onClick, onMenu = onMenu, menuHint = cardLabel),
        contentAlignment = Alignment.TopStart,
    ) {
        val tint = forgeCollectionTint(collection.id)
        ForgeCollectionCover(collection, columns, tint, counts, focused = focused, modifier = Modifier.fillMaxSize().clip(coverShape))
        // The moving border replaces the focus ring, so only one border is ever drawn.
        if (moving) {
            Box(modifier = Modifier.matchParentSize().border(2.dp, colors.accent, coverShape)) {
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(10.dp).clip(RoundedCornerShape(ForgeCinematicShapes.pill)).background(colors.bg0.copy(alpha = 0.70f)).padding(6.dp)) {
                    ForgeGlyphMove(colors.accent)
                }
            }
        } else if (focused) {
            Box(modifier = Modifier.matchParentSize().border(ForgeCinematicFocus.ringWidth, colors.focus, coverShape))
        }
    }
}
