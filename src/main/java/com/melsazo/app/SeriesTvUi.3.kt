package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.series.SeriesVisibleFocus

// Maps the focused header node to its requester; no node cancels the focus move.
private fun seriesTvCatalogHeaderFocusRequester(
    headerFocusedNode: CatalogHeaderFocusNode?,
    searchBarFocusRequester: FocusRequester,
    sortModeFocusRequester: FocusRequester,
    perPageFocusRequester: FocusRequester,
    globalToggleFocusRequester: FocusRequester,
    clearCacheFocusRequester: FocusRequester,
): FocusRequester {
    return when (headerFocusedNode) {
        CatalogHeaderFocusNode.SearchBar -> searchBarFocusRequester
        CatalogHeaderFocusNode.SortCycler -> sortModeFocusRequester
        CatalogHeaderFocusNode.PerPage -> perPageFocusRequester
        CatalogHeaderFocusNode.GlobalToggle -> globalToggleFocusRequester
        CatalogHeaderFocusNode.ClearCache -> clearCacheFocusRequester
        null -> FocusRequester.Cancel
    }
}

/**
 * The search field is chosen by the target that seriesSearchTargetAboveCategories derives from the
 * current search target.
 */
fun seriesTvCatalogPreferredSearchRequester(
    seriesSearchRequester: FocusRequester,
    categorySearchRequester: FocusRequester,
    searchTarget: MutableState<SeriesSearchTarget>,
): FocusRequester =
    when (seriesSearchTargetAboveCategories(searchTarget.readSearchTarget())) {
        SeriesSearchTarget.Series -> seriesSearchRequester
        SeriesSearchTarget.Categories -> categorySearchRequester
    }

private fun seriesTvCatalogCloseContextMenu(
    currentItem: MutableState<SeriesItem?>,
    pendingTopRestoreSeriesId: MutableState<SeriesId?>,
    contextMenuInputState: MutableState<TvContextMenuInputState>,
) {
    // The open item's id is saved for focus restore before the item is cleared; reversing these
    // two steps would save null. Going back to Armed lets the menu open again.
    pendingTopRestoreSeriesId.writeTopRestoreSeriesId(currentItem.readCurrentItem()?.id)
    currentItem.setSelectedItem(null)
    contextMenuInputState.setContextMenuState(TvContextMenuInputState.Armed)
}

private fun seriesTvCatalogOnContextPlay(
    onPlay: (SeriesId) -> Unit,
    item: SeriesItem,
    currentItem: MutableState<SeriesItem?>,
    pendingTopRestoreSeriesId: MutableState<SeriesId?>,
    contextMenuInputState: MutableState<TvContextMenuInputState>,
) {
    // The play callback gets the item passed in. Closing then uses the id held in currentItem.
    onPlay(item.id)
    seriesTvCatalogCloseContextMenu(currentItem, pendingTopRestoreSeriesId, contextMenuInputState)
}

private fun seriesTvCatalogOnContextWatchedToggle(
    onWatchedChanged: (SeriesItem, Boolean) -> Unit,
    item: SeriesItem,
    watchedState: WatchedState,
    currentItem: MutableState<SeriesItem?>,
    pendingTopRestoreSeriesId: MutableState<SeriesId?>,
    contextMenuInputState: MutableState<TvContextMenuInputState>,
) {
    // Only a Watched item is marked unwatched; every other state is marked watched.
    onWatchedChanged(item, watchedState != WatchedState.Watched)
    seriesTvCatalogCloseContextMenu(currentItem, pendingTopRestoreSeriesId, contextMenuInputState)
}

fun seriesTvCatalogRequestCategory(
    pendingCategoryFocusRequest: MutableState<SeriesCategoryId?>,
    selectedCategoryIndex: MutableState<SeriesCategoryId?>,
    categoryId: SeriesCategoryId?,
) {
    // Sets the pending focus request and the visible category to the same id; null clears both.
    pendingCategoryFocusRequest.writeRequestedCategory(categoryId)
    selectedCategoryIndex.writeVisibleCategory(categoryId)
}

fun seriesTvCatalogRequestSeries(
    pendingSeriesFocusRequest: MutableState<SeriesId?>,
    pendingTopRestoreSeriesId: MutableState<SeriesId?>,
    seriesId: SeriesId?,
) {
    // The series id is written both as the pending focus request and as the top-restore target;
    // null clears both.
    pendingSeriesFocusRequest.writeSelectedSeriesId(seriesId)
    pendingTopRestoreSeriesId.writeVisibleSeriesId(seriesId)
}

private fun MutableState<SeriesTvFocusZone>.readFocusZone(): SeriesTvFocusZone = value

private fun MutableState<SeriesSearchTarget>.readSearchTarget(): SeriesSearchTarget = value

private fun MutableState<SeriesCategoryId?>.readFilterCategory(): SeriesCategoryId? = value

private fun MutableState<SeriesCategoryId?>.writeFilterCategory(value: SeriesCategoryId?) {
    this.value = value
}

private fun MutableState<SeriesCategoryId?>.readRequestedCategory(): SeriesCategoryId? = value

private fun MutableState<SeriesCategoryId?>.writeRequestedCategory(value: SeriesCategoryId?) {
    this.value = value
}

private fun MutableState<SeriesCategoryId?>.readVisibleCategory(): SeriesCategoryId? = value

private fun MutableState<SeriesCategoryId?>.writeVisibleCategory(value: SeriesCategoryId?) {
    this.value = value
}

private fun MutableState<SeriesId?>.readSeriesId(): SeriesId? = value

private fun MutableState<SeriesId?>.writeSeriesId(value: SeriesId?) {
    this.value = value
}

private fun MutableState<Int>.readPageIndex(): Int = value

private fun MutableState<Int>.writePageIndex(value: Int) {
    this.value = value
}

private fun MutableState<SeriesId?>.readSelectedSeriesId(): SeriesId? = value

private fun MutableState<SeriesId?>.writeSelectedSeriesId(value: SeriesId?) {
    this.value = value
}

private fun MutableState<SeriesId?>.readVisibleSeriesId(): SeriesId? = value

private fun MutableState<SeriesId?>.writeVisibleSeriesId(value: SeriesId?) {
    this.value = value
}

private fun MutableState<SeriesItem?>.readCurrentItem(): SeriesItem? = value

private fun MutableState<SeriesId?>.readTopRestoreSeriesId(): SeriesId? = value

private fun MutableState<SeriesId?>.writeTopRestoreSeriesId(value: SeriesId?) {
    this.value = value
}

private fun MutableState<SeriesId?>.readPendingSeriesId(): SeriesId? = value

private fun MutableState<SeriesId?>.writePendingSeriesId(value: SeriesId?) {
    this.value = value
}

private fun MutableState<TvContextMenuInputState>.readContextMenuInput(): TvContextMenuInputState = value

@Composable
private fun seriesTvCatalogGridContent(
    maxWidth: Dp,
    gridState: LazyGridState,
    seriesItems: List<SeriesItem>,
    loaded: SeriesScreen.Loaded,
    focusedSeriesId: SeriesId?,
    selectedSeriesId: MutableState<SeriesId?>,
    pendingSeriesFocusRequest: MutableState<SeriesId?>,
    selectedCategoryIndex: MutableState<SeriesCategoryId?>,
    pendingCategoryFocusRequest: MutableState<SeriesCategoryId?>,
    seriesFocusZone: MutableState<SeriesTvFocusZone>,
    searchTarget: MutableState<SeriesSearchTarget>,
    seriesWatchedStateRevision: List<WatchedState>,
    currentItem: MutableState<SeriesItem?>,
    contextMenuInputState: MutableState<TvContextMenuInputState>,
    onWatchedChanged: (SeriesItem, Boolean) -> Unit,
    categoryListState: LazyListState,
    pendingTopRestoreSeriesId: MutableState<SeriesId?>,
    lastFocusedSeriesId: MutableState<SeriesId?>,
    seriesSearchRequester: FocusRequester,
) {
    // The width is read in dp and truncated to a whole number before choosing the column count.
    val columnCount = movieGridColumnCount(maxWidth.value.toInt())
    // Rebuilt when any key changes. columnCount is a key so the row and column flags follow a
    // width change.
    val itemContent: LazyGridScope.() -> Unit =
        remember(
            seriesItems, loaded, focusedSeriesId, selectedSeriesId, pendingSeriesFocusRequest,
            selectedCategoryIndex, pendingCategoryFocusRequest, seriesFocusZone, columnCount,
            searchTarget, seriesWatchedStateRevision, currentItem, contextMenuInputState,
            onWatchedChanged, categoryListState, gridState, pendingTopRestoreSeriesId, lastFocusedSeriesId,
        ) {
            {
                // Item ids serve as grid keys. Compose rejects duplicate keys, so ids must be
                // unique within seriesItems.
                itemsIndexed(
                    items = seriesItems,
                    key = { _, item -> item.id.value },
                ) { index, item ->
                    val isFirstItem = index == 0
                    // With 4 columns, indexes 0, 4 and 8 start a row.
                    val isFirstColumn = index % columnCount == 0
                    val rowIndex = index / columnCount
                    // Ceiling division, so a partly filled last row still counts. For example, 10
                    // items in 4 columns give (10 + 3) / 4 = 3 rows, so index 9 sits in row 2, the
                    // last row.
                    val rowCount = (seriesItems.size + columnCount - 1) / columnCount
                    val isLastRow = rowIndex == rowCount - 1
                    // With no focused series, the first cell leads focus. Otherwise only the cell
                    // whose id matches does, so an id missing from the list leaves no leading
                    // cell.
                    val isLeadingFocusItem =
                        (index == 0 && focusedSeriesId == null) || item.id == focusedSeriesId
                    seriesTvCatalogGridItem(
                        loaded = loaded,
                        item = item,
                        focusedSeriesId = focusedSeriesId,
                        seriesSearchRequester = seriesSearchRequester,
                        selectedSeriesId = selectedSeriesId,
                        pendingSeriesFocusRequest = pendingSeriesFocusRequest,
                        selectedCategoryIndex = selectedCategoryIndex,
                        pendingCategoryFocusRequest = pendingCategoryFocusRequest,
                        seriesFocusZone = seriesFocusZone,
                        columnCount = columnCount,
                        searchTarget = searchTarget,
                        seriesWatchedStateRevision = seriesWatchedStateRevision,
                        currentItem = currentItem,
                        contextMenuInputState = contextMenuInputState,
                        onWatchedChanged = onWatchedChanged,
                        categoryListState = categoryListState,
                        gridState = gridState,
                        pendingTopRestoreSeriesId = pendingTopRestoreSeriesId,
                        lastFocusedSeriesId = lastFocusedSeriesId,
                        itemIndex = index,
                        isLeadingFocusItem = isLeadingFocusItem,
                        isFirstCell = isFirstItem,
                        isFirstColumn = isFirstColumn,
                        isLastRow = isLastRow,
                    )
                }
            }
        }
    // The grid must use the same columnCount as the index math above. Otherwise the first-column
    // and last-row flags point at the wrong cells.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columnCount),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(start = 2.dp, top = 3.dp, end = 2.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        content = itemContent,
    )
}

private fun seriesTvCatalogSortModeChanged(
    loadedState: SeriesScreen.Loaded,
    seriesItems: List<SeriesItem>,
    gridState: LazyGridState,
    onSortModeChange: (CatalogSortMode) -> Unit,
    selectedSeriesId: MutableState<SeriesId?>,
    pendingSeriesFocusRequest: MutableState<SeriesId?>,
): (CatalogSortMode) -> Unit =
    { nextMode ->
        if (nextMode != loadedState.sortMode) {
            // Picking the current mode again does nothing. Otherwise the selected series, or
            // failing that the first visible one, is saved as the focus target. getOrNull gives
            // null when the visible index is past the list, including an empty list.
            pendingSeriesFocusRequest.writePendingSeriesId(
                selectedSeriesId.readSeriesId()
                    ?: seriesItems.getOrNull(gridState.firstVisibleItemIndex)?.id,
            )
            // The pending focus target is written before the mode change, so it is already set
            // when the reordered list arrives.
            onSortModeChange(nextMode)
        }
    }

private fun seriesTvCatalogRequestVisibleCategory(
    loadedState: SeriesScreen.Loaded,
    groupedCategories: List<CategoryGroupedItem<SeriesCategory>>,
    selectedGroupedItem: MutableState<SeriesCategoryId?>,
    pendingCategoryFocusRequest: MutableState<SeriesCategoryId?>,
    selectedCategoryIndex: MutableState<SeriesCategoryId?>,
) {
    // When no category can be resolved from the filter and loaded selection, nothing is requested
    // and both states keep their values.
    SeriesVisibleFocus.category(
        selectedGroupedItem.readFilterCategory(),
        loadedState.selectedCategoryId,
        groupedCategories,
    )?.let { target ->
        seriesTvCatalogRequestCategory(
            pendingCategoryFocusRequest = pendingCategoryFocusRequest,
            selectedCategoryIndex = selectedCategoryIndex,
            categoryId = target.id,
        )
    }
}

private fun seriesTvCatalogRequestVisibleCategoryAgain(
    loadedState: SeriesScreen.Loaded,
    groupedCategories: List<CategoryGroupedItem<SeriesCategory>>,
    selectedGroupedItem: MutableState<SeriesCategoryId?>,
    pendingCategoryFocusRequest: MutableState<SeriesCategoryId?>,
    selectedCategoryIndex: MutableState<SeriesCategoryId?>,
) {
    // Same resolution as the visible-category request; a null result leaves both states unchanged.
    SeriesVisibleFocus.category(
        selectedGroupedItem.readFilterCategory(),
        loadedState.selectedCategoryId,
        groupedCategories,
    )?.let { target ->
        seriesTvCatalogRequestCategory(
            pendingCategoryFocusRequest = pendingCategoryFocusRequest,
            selectedCategoryIndex = selectedCategoryIndex,
            categoryId = target.id,
        )
    }
}
