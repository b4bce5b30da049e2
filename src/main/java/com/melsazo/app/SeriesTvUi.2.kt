// Other version's helpers of the series browser that nothing calls, kept out of the build (see README).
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
import com.melsazo.app.shared.presentation.series.SeriesScreen

// Maps the focused header node to its requester; no node cancels the focus move.
private fun seriesTvCatalogHeaderFocusRequester(
    headerFocusedNode: CatalogHeaderFocusNode?,
    searchBarFocusRequester: FocusRequester,
    sortModeFocusRequester: FocusRequester,
    perPageFocusRequester: FocusRequester,
    globalToggleFocusRequester: FocusRequester,
    clearCacheFocusRequester: FocusRequester,
): FocusRequester {
    // As a when expression with no else branch, every header node plus null must be covered, so
    // adding a node fails to compile until it is mapped here.
    return when (headerFocusedNode) {
        CatalogHeaderFocusNode.SearchBar -> searchBarFocusRequester
        CatalogHeaderFocusNode.SortCycler -> sortModeFocusRequester
        CatalogHeaderFocusNode.PerPage -> perPageFocusRequester
        CatalogHeaderFocusNode.GlobalToggle -> globalToggleFocusRequester
        CatalogHeaderFocusNode.ClearCache -> clearCacheFocusRequester
        // Cancel makes the focus system drop the move instead of falling back to its own search
        // for a target.
        null -> FocusRequester.Cancel
    }
}


/**
 * Lays out series items in a fixed-column lazy grid. For each cell it works out the position flags
 * and passes them to seriesTvCatalogGridItem, together with the shared selection, focus and menu
 * state holders it received unchanged.
 */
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
    // The width is passed as whole dp, so the fraction is dropped. The modulo and division below
    // need a nonzero count.
    val columnCount = movieGridColumnCount(maxWidth.value.toInt())
    // The grid content lambda is rebuilt only when a key changes. The MutableState holders are
    // keys themselves, not their current values, so writing a new value does not rebuild the
    // lambda. Cells that read the value still recompose. maxWidth reaches the keys only through
    // columnCount.
    val itemContent: LazyGridScope.() -> Unit =
        remember(
            seriesItems, loaded, focusedSeriesId, selectedSeriesId, pendingSeriesFocusRequest,
            selectedCategoryIndex, pendingCategoryFocusRequest, seriesFocusZone, columnCount,
            searchTarget, seriesWatchedStateRevision, currentItem, contextMenuInputState,
            onWatchedChanged, categoryListState, gridState, pendingTopRestoreSeriesId, lastFocusedSeriesId,
        ) {
            {
                // Keying by the id value keeps each cell's state tied to its series when the list
                // is filtered or reordered. Lazy layouts require keys to be unique, so two items
                // sharing an id would fail at runtime.
                itemsIndexed(
                    items = seriesItems,
                    key = { _, item -> item.id.value },
                ) { index, item ->
                    val isFirstItem = index == 0
                    // Cells fill row by row, so the remainder gives the column. With 5 columns,
                    // index 10 is column 0.
                    val isFirstColumn = index % columnCount == 0
                    // Integer division gives the row. With 5 columns, index 10 is row 2.
                    val rowIndex = index / columnCount
                    // This is ceiling division. For 12 items in 5 columns, (12 + 4) / 5 = 3 rows,
                    // and the last row holds indexes 10 and 11 only.
                    val rowCount = (seriesItems.size + columnCount - 1) / columnCount
                    // With a short last row, every cell in it is marked as last, even though the
                    // row above may have cells without a cell below them.
                    val isLastRow = rowIndex == rowCount - 1
                    // With no focused series, the first cell takes the role. If focusedSeriesId
                    // names a series that is not in seriesItems, no cell is leading.
                    val isLeadingFocusItem =
                        (index == 0 && focusedSeriesId == null) || item.id == focusedSeriesId
                    // isFirstCell receives isFirstItem, which is true only for index 0.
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
    // The grid uses the same columnCount as the row and column math above, so the flags match the
    // laid-out rows.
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
