package com.melsazo.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun requestCategory(
    focusedCategoryId: MutableState<String?>,
    focusedCategoryRequest: MutableState<String?>,
    id: String?,
) {
    // Both the tracked id and the request are written so the current focus and the pending focus
    // move name the same category.
    focusedCategoryId.value = id
    focusedCategoryRequest.value = id
}

private fun requestItem(
    focusedItemId: MutableState<String?>,
    focusedItemRequest: MutableState<String?>,
    id: String?,
) {
    // Both the tracked id and the request are written so the current focus and the pending focus
    // move name the same item.
    focusedItemId.value = id
    focusedItemRequest.value = id
}

private fun requestFirstItem(
    state: ForgeCatalogState,
    items: ForgeCatalogItemSource,
    sortModeDraft: MutableState<CatalogSortMode?>,
    focusedItemId: MutableState<String?>,
    focusedItemIndex: MutableIntState,
    focusedItemRequest: MutableState<String?>,
) {
    // No item is focused while a projection is pending, a sort draft is open, or the list is
    // empty.
    if (
        state.projectionPending ||
        sortModeDraft.value != null ||
        items.isEmpty
    ) {
        return
    }
    requestItem(
        focusedItemId,
        focusedItemRequest,
        items.idAt(
            forgeCatalogFocusIndex(
                items,
                focusedItemId.value,
                focusedItemIndex.intValue,
            ),
        ),
    )
}

private fun requestCategoryEntry(
    categoryIds: List<String>,
    state: ForgeCatalogState,
    lastCategoryId: MutableState<String?>,
    focusedCategoryId: MutableState<String?>,
    focusedCategoryRequest: MutableState<String?>,
) {
    forgeCatalogResolveFocus(
        lastCategoryId.value,
        categoryIds,
        state.selectedCategoryId,
    )?.let { target ->
        requestCategory(focusedCategoryId, focusedCategoryRequest, target.id)
    }
}

private fun closeContextMenu(
    contextItem: MutableState<ForgeCatalogItem?>,
    contextMenuOpenerId: MutableState<String?>,
    contextMenuState: MutableState<TvContextMenuInputState>,
) {
    // The id is read before contextItem is cleared so the opener can still be found after the menu
    // closes.
    val itemId = contextItem.value?.id
    contextMenuOpenerId.value = itemId
    contextItem.value = null
    contextMenuState.value = TvContextMenuInputState.Armed
}

private fun handleBack(
    state: ForgeCatalogState,
    callbacks: ForgeCatalogCallbacks,
    catalogFocusManager: FocusManager,
    catalogZone: MutableState<CatalogZone>,
    categoryIds: List<String>,
    lastCategoryId: MutableState<String?>,
    focusedCategoryId: MutableState<String?>,
    focusedCategoryRequest: MutableState<String?>,
) {
    // Order matters. The query for the active zone is cleared first, then any other non-blank
    // query, one per Back press. Focus only leaves for the category list once both queries are
    // blank.
    when {
        catalogZone.value == CatalogZone.Filter &&
            state.categorySearchQuery.isNotBlank() ->
            callbacks.searchCategories("")
        catalogZone.value == CatalogZone.Search &&
            state.searchQuery.isNotBlank() ->
            callbacks.search("")
        state.categorySearchQuery.isNotBlank() ->
            callbacks.searchCategories("")
        state.searchQuery.isNotBlank() -> callbacks.search("")
        else -> {
            catalogFocusManager.clearFocus(force = true)
            requestCategoryEntry(
                categoryIds,
                state,
                lastCategoryId,
                focusedCategoryId,
                focusedCategoryRequest,
            )
        }
    }
}

// Measures the content larger by the insets on every side and reports the
// trimmed size, so the content draws out into the surrounding padding.
private fun Modifier.catalogReclaimInsets(
    horizontal: Dp,
    vertical: Dp,
): Modifier {
    // Example at density 2 with 16dp horizontal: 32px per side, so the width constraint grows by
    // 64, a 464px measurement is reported as 400 and placed at x = -32.
    return layout { measurable, constraints ->
        val horizontalPx = horizontal.roundToPx()
        val verticalPx = vertical.roundToPx()
        val padded = measurable.measure(
            constraints.offset(
                horizontal = horizontalPx * 2,
                vertical = verticalPx * 2,
            ),
        )
        // coerceAtLeast keeps the reported size from going negative when the content measures
        // smaller than both insets together.
        layout(
            width = (
                padded.width -
                    horizontalPx * 2
                ).coerceAtLeast(0),
            height = (
                padded.height -
                    verticalPx * 2
                ).coerceAtLeast(0),
        ) {
            padded.place(
                x = -horizontalPx,
                y = -verticalPx,
            )
        }
    }
}

// Radial accent glow anchored at the top edge near the right side.
private fun Modifier.catalogAmbience(
    accent: Color,
    accentSecondary: Color,
): Modifier {
    // Example at 1000px wide: centre (860, 0), radius 620.
    return drawBehind {
        drawRect(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0f to accent.copy(alpha = .34f),
                    .55f to accentSecondary.copy(alpha = .12f),
                    1f to Color.Transparent,
                ),
                center = Offset(
                    x = size.width * .86f,
                    y = 0f,
                ),
                radius = size.width * .62f,
            ),
        )
    }
}

@Composable
private fun CatalogBackdrop(
    item: ForgeArtwork?,
    onColorsReady: (String, ForgeImageInfo) -> Unit,
    modifier: Modifier,
) {
    Crossfade(
        targetState = item,
        modifier = modifier,
        animationSpec = tween(
            durationMillis = forgeMotionMs(320),
            delayMillis = 0,
        ),
        label = "catalog-backdrop",
    ) { target ->
        if (target != null) {
            CatalogBackdropArt(target, onColorsReady)
        }
    }
}

private fun requestFocusOnLaunch(
    requester: FocusRequester,
    scope: CoroutineScope,
) {
    scope.launch {
        requester.requestFocus()
    }
}

private fun onEmptySource(
    items: ForgeCatalogItemSource,
    scope: CoroutineScope,
    requester: FocusRequester,
    state: ForgeCatalogState,
    sortModeDraft: MutableState<CatalogSortMode?>,
    focusedItemId: MutableState<String?>,
    focusedItemIndex: MutableIntState,
    focusedItemRequest: MutableState<String?>,
) {
    if (items.isEmpty) {
        // No item to focus; move focus to the given requester instead.
        scope.launch {
            requester.requestFocus()
        }
    } else {
        // This can still request nothing if a projection is pending or a sort draft is open.
        requestFirstItem(
            state,
            items,
            sortModeDraft,
            focusedItemId,
            focusedItemIndex,
            focusedItemRequest,
        )
    }
}

private fun onSortSelected(
    state: ForgeCatalogState,
    callbacks: ForgeCatalogCallbacks,
    sortModeDraft: MutableState<CatalogSortMode?>,
    focusedItemRequest: MutableState<String?>,
    newMode: CatalogSortMode,
) {
    // A pending draft wins over state.sortMode, so picking the same mode again before the state
    // catches up sends no second sort.
    val current = sortModeDraft.value ?: state.sortMode
    if (newMode != current) {
        // Drops any pending item focus request so focus is not pulled back to an item while the
        // list is re-sorted.
        focusedItemRequest.value = null
        sortModeDraft.value = newMode
        callbacks.sort(newMode)
    }
}

private fun requestFocusOnSort(
    requester: FocusRequester,
    scope: CoroutineScope,
) {
    scope.launch {
        requester.requestFocus()
    }
}
