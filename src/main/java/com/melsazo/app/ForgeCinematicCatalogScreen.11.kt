package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

private val CatalogGridGap = 12.dp

private val CatalogGridRowGap = 16.dp

private val CatalogGridPadH = 12.dp

private val CatalogGridPadTop = 6.dp

private val CatalogGridPadBottom = 32.dp

private val CatalogEdgeFadeTop = 56.dp

private val CatalogEdgeFadeBottom = 64.dp

@Composable
private fun CatalogGridArea(
    state: ForgeCatalogState,
    gridState: LazyGridState,
    itemFocus: FocusRequester,
    itemFocusIndex: Int,
    onItemFocused: (itemKey: String, index: Int) -> Unit,
    onUpFromFirstRow: () -> Unit,
    onLeftFromFirstColumn: () -> Unit,
    onLongClick: ((ForgeCatalogItem, TvContextMenuInputState) -> Unit)?,
    onOpen: (ForgeCatalogItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val source = state.items
    BoxWithConstraints(modifier) {
        // Columns are sized from the width inside the horizontal padding: a 960dp box gives 936dp
        // of content width.
        val catalogContentWidthDp = (maxWidth - CatalogGridPadH * 2).value.toInt()
        val gridColumns = forgeCatalogGridColumns(catalogContentWidthDp)
        when {
            state.loadingItems ->
                CatalogSkeletonGrid(
                    columns = gridColumns,
                    label = stringResource(
                        if (state.kind == ForgeCatalogKind.Movies) {
                            R.string.catalog_loading_movies
                        } else {
                            R.string.catalog_loading_series
                        },
                    ),
                )
            // An empty list is not final while a projection is pending, so nothing is drawn rather
            // than showing the empty message and then replacing it.
            source.isEmpty() && state.projectionPending -> Unit
            source.isEmpty() -> {
                val (emptyTitle, emptyText) = catalogEmptyText(state.kind, forgeCatalogEmptyKind(state))
                CatalogMessage(emptyTitle, emptyText)
            }
            else -> CatalogGridScrollSpec(gridState) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(gridColumns),
                    modifier = Modifier
                        .fillMaxSize()
                        .catalogEdgeFade(
                            canScrollBack = { gridState.canScrollBackward },
                            top = CatalogEdgeFadeTop,
                            bottom = CatalogEdgeFadeBottom,
                        ),
                    state = gridState,
                    contentPadding = PaddingValues(
                        start = CatalogGridPadH,
                        top = CatalogGridPadTop,
                        end = CatalogGridPadH,
                        bottom = CatalogGridPadBottom,
                    ),
                    verticalArrangement = Arrangement.spacedBy(CatalogGridRowGap),
                    horizontalArrangement = Arrangement.spacedBy(CatalogGridGap),
                ) {
                    // Items are keyed by id, so scroll position and focus follow an item when the
                    // list changes, and ids must be unique within the grid.
                    items(
                        count = source.size,
                        key = source::idAt,
                    ) { index ->
                        val item = remember(source, index) { source.itemAt(index) }
                        val clickHandler = remember(onOpen, item) { { onOpen(item) } }
                        val longHandler = remember(onLongClick, item) {
                            onLongClick?.let { handler ->
                                { input: TvContextMenuInputState -> handler(item, input) }
                            }
                        }
                        // Only the card at itemFocusIndex carries the requester, so at most one
                        // card can receive the requested focus.
                        val focusFirst = Modifier.then(
                            if (index == itemFocusIndex) Modifier.focusRequester(itemFocus) else Modifier,
                        )
                        // Only gaining focus is reported, so losing focus never changes the
                        // remembered position.
                        val rememberFocus = remember(onItemFocused, item, index) {
                            { focusState: FocusState ->
                                if (focusState.isFocused) onItemFocused(item.id, index)
                            }
                        }
                        // The column count is a key here, so the row and column checks are rebuilt
                        // when a width change alters the column count.
                        val gridKeys = remember(index, gridColumns, onUpFromFirstRow, onLeftFromFirstColumn) {
                            { event: KeyEvent ->
                                // Hands focus out of the grid from the first row or the first column.
                                when {
                                    // Only key-down is consumed, so each press moves focus out
                                    // once and the matching key-up passes through untouched.
                                    event.type != KeyEventType.KeyDown -> false
                                    // The first row is the indices below the column count: with 5
                                    // columns, indices 0 to 4 hand focus upward.
                                    event.key == Key.DirectionUp && index < gridColumns -> {
                                        onUpFromFirstRow()
                                        true
                                    }
                                    // The first column is every index that divides evenly by the
                                    // column count: with 5 columns, that is 0, 5, 10 and so on.
                                    event.key == Key.DirectionLeft && index % gridColumns == 0 -> {
                                        onLeftFromFirstColumn()
                                        true
                                    }
                                    else -> false
                                }
                            }
                        }
                        ForgeCinematicPosterCard(
                            item = item,
                            onClick = clickHandler,
                            onLongClick = longHandler,
                            modifier = focusFirst
                                .onFocusChanged(rememberFocus)
                                .onPreviewKeyEvent(gridKeys),
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun categoryDisplayName(kind: ForgeCatalogKind, category: ForgeCatalogCategory): String =
    when (category.virtual) {
        ForgeCatalogVirtual.All -> stringResource(
            if (kind == ForgeCatalogKind.Movies) R.string.catalog_category_all_movies else R.string.catalog_category_all_series,
        )
        ForgeCatalogVirtual.Favorites -> stringResource(R.string.nav_favorites)
        ForgeCatalogVirtual.ContinueWatching -> stringResource(R.string.nav_continue_watching)
        ForgeCatalogVirtual.Watched -> stringResource(R.string.catalog_category_watched)
        // A category with no virtual kind is a real one and shows its own name.
        null -> category.name
    }
