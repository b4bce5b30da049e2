package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.series.SeriesCategorySearch
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.series.SeriesVisibleFocus
import com.melsazo.app.shared.presentation.series.allSeriesCategory
import com.melsazo.app.shared.presentation.series.continueWatchingSeriesCategory
import com.melsazo.app.shared.presentation.series.favoriteSeriesCategory
import com.melsazo.app.shared.presentation.series.watchedSeriesCategory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
private fun SeriesTvCatalog(
    screen: SeriesScreen.Loaded,
    restore: SeriesCatalogSnapshot?,
    consumeRestore: () -> Unit,
    back: () -> Unit,
    refresh: () -> Unit,
    select: (SeriesCategoryId) -> Unit,
    search: (String) -> Unit,
    searchCategories: (String) -> Unit,
    sort: (CatalogSortMode) -> Unit,
    toggleFavorite: (SeriesId) -> Unit,
    setSeriesWatched: (SeriesItem, Boolean) -> Unit,
    openDetails: (SeriesItem, SeriesCatalogSnapshot) -> Unit
) {
    val scope = rememberCoroutineScope()
    // The list states start at the saved positions, so the first frame already shows the restored
    // scroll before the restore effect runs.
    val categoryListState = rememberLazyListState(restore?.categoryIndex ?: 0, restore?.categoryOffset ?: 0)
    val rowListState = rememberLazyGridState(restore?.seriesIndex ?: 0, restore?.seriesOffset ?: 0)
    val categoryChipFocusRequester = remember { FocusRequester() }
    val seriesContentFocusRequester = remember { FocusRequester() }
    val headerSearchFocusRequester = remember { FocusRequester() }
    val categorySearchFocusRequester = remember { FocusRequester() }
    val backFocusRequester = remember { FocusRequester() }
    val sortFocusRequester = remember { FocusRequester() }
    val refreshFocusRequester = remember { FocusRequester() }
    // The header focus destinations take this flag, and Refresh is enabled only once series have
    // loaded.
    val seriesReady = !screen.loadingSeries
    // Everything keyed on connectionId resets when the connection changes, so ids and zones from
    // another catalog are never reused.
    var currentZone by remember(screen.connectionId) { mutableStateOf(SeriesTvFocusZone.Category) }
    var searchTarget by remember(screen.connectionId) { mutableStateOf<SeriesSearchTarget?>(null) }
    var focusedCategoryId by remember(screen.connectionId) { mutableStateOf<SeriesCategoryId?>(null) }
    var categoryTargetId by remember(screen.connectionId) { mutableStateOf<SeriesCategoryId?>(null) }
    var pendingCategoryId by remember(screen.connectionId) { mutableStateOf<SeriesCategoryId?>(null) }
    var focusedSeriesId by remember(screen.connectionId) { mutableStateOf(restore?.focusedSeriesId) }
    var focusedSeriesIndex by remember(screen.connectionId) { mutableStateOf(restore?.seriesIndex ?: 0) }
    var seriesTargetId by remember(screen.connectionId) { mutableStateOf(restore?.focusedSeriesId) }
    var pendingSeriesId by remember(screen.connectionId) { mutableStateOf<SeriesId?>(null) }
    var contextMenuItem by remember(screen.connectionId) { mutableStateOf<SeriesItem?>(null) }
    var contextRestoreSeriesId by remember(screen.connectionId) { mutableStateOf<SeriesId?>(null) }
    var sortAnchorSeriesId by remember(screen.connectionId) { mutableStateOf<SeriesId?>(null) }
    var contextMenuInputState by remember(screen.connectionId) {
        mutableStateOf(TvContextMenuInputState.Armed)
    }

    // A null destination maps to FocusRequester.Cancel, which blocks the move. Nodes without their
    // own case go to header search.
    fun headerFocusRequester(node: CatalogHeaderFocusNode?): FocusRequester = when (node) {
        CatalogHeaderFocusNode.Back -> backFocusRequester
        CatalogHeaderFocusNode.Sort -> sortFocusRequester
        CatalogHeaderFocusNode.Refresh -> refreshFocusRequester
        CatalogHeaderFocusNode.CategorySearch -> categorySearchFocusRequester
        null -> FocusRequester.Cancel
        else -> headerSearchFocusRequester
    }

    // Both fields are set together. categoryTargetId decides which chip holds
    // categoryChipFocusRequester, and pendingCategoryId starts the effect that scrolls to that
    // chip and focuses it.
    fun requestCategory(id: SeriesCategoryId) {
        categoryTargetId = id
        pendingCategoryId = id
    }

    // The same pairing for the grid: seriesTargetId picks the card that carries the requester, and
    // pendingSeriesId starts the focus effect.
    fun requestSeries(id: SeriesId) {
        seriesTargetId = id
        pendingSeriesId = id
    }

    // The id of the closing item is stored so the effect above can return focus to its card. The
    // input state is re-armed for the next long press.
    fun closeContextMenu() {
        contextRestoreSeriesId = contextMenuItem?.id
        contextMenuItem = null
        contextMenuInputState = TvContextMenuInputState.Armed
    }

    val visibleSeriesCategories = remember(screen.categories, screen.categorySearchQuery) {
        SeriesCategorySearch.filter(screen.categories, screen.categorySearchQuery)
    }
    val visibleSeries = screen.series
    val topCategoryId = SeriesVisibleFocus.category(
        categoryTargetId,
        screen.selectedCategoryId,
        visibleSeriesCategories
    )?.id
    val topSeriesId = SeriesVisibleFocus.series(seriesTargetId, visibleSeries)?.id
    val sortMode = screen.sortMode

    // The anchor is set only by the sort callback and cleared after one run, so later list changes
    // do not scroll. The grid scrolls only when the anchor ends up off screen after the reorder.
    LaunchedEffect(sortMode, visibleSeries) {
        // Keeps the series that was focused before a sort change in view.
        val anchor = sortAnchorSeriesId ?: return@LaunchedEffect
        val anchorIndex = visibleSeries.indexOfFirst { it.id == anchor }
        if (anchorIndex >= 0 && rowListState.layoutInfo.visibleItemsInfo.none { it.index == anchorIndex }) {
            rowListState.scrollToItem(anchorIndex)
        }
        sortAnchorSeriesId = null
    }
    LaunchedEffect(pendingCategoryId, visibleSeriesCategories) {
        val pending = pendingCategoryId ?: return@LaunchedEffect
        val focusedCategory = SeriesVisibleFocus.category(
            pending,
            screen.selectedCategoryId,
            visibleSeriesCategories
        )
        if (focusedCategory == null) {
            // No category can take focus: fall back to the category search field.
            pendingCategoryId = null
            requestAfterFrame(categorySearchFocusRequester)
            return@LaunchedEffect
        }
        // The resolved category differs from the request. Re-requesting it changes
        // pendingCategoryId, which restarts this effect with the id that can actually take focus.
        if (focusedCategory.id != pending) {
            requestCategory(focusedCategory.id)
            return@LaunchedEffect
        }

        // Scroll only when the chip is off screen, so a chip that is already visible does not jump
        // to the start of the row.
        if (categoryListState.layoutInfo.visibleItemsInfo.none { it.index == focusedCategory.index }) {
            categoryListState.scrollToItem(focusedCategory.index)
        }
        // scrollToItem can return before the new layout shows the chip. This suspends until the
        // target index is really among the visible items.
        snapshotFlow {
            categoryListState.layoutInfo.visibleItemsInfo.any { it.index == focusedCategory.index }
        }.first { it }
        // Waiting one frame lets the chip recompose with categoryChipFocusRequester attached
        // (topCategoryId follows categoryTargetId) before requestFocus runs. Without it the
        // requester may have no node yet and focus is lost.
        withFrameNanos { }
        // A newer request may have replaced pendingCategoryId while this coroutine waited. Only
        // the request that is still current may move focus and clear the pending id.
        if (pendingCategoryId == focusedCategory.id) {
            categoryChipFocusRequester.requestFocus()
            pendingCategoryId = null
        }
    }
    LaunchedEffect(pendingSeriesId, visibleSeries) {
        val pending = pendingSeriesId ?: return@LaunchedEffect
        val focusedSeries = SeriesVisibleFocus.series(
            pending,
            visibleSeries,
            rowListState.firstVisibleItemIndex
        )
        if (focusedSeries == null) {
            pendingSeriesId = null
            requestAfterFrame(headerSearchFocusRequester)
            return@LaunchedEffect
        }
        // The requested series is not usable and another was resolved. Re-requesting it restarts
        // this effect with that id.
        if (focusedSeries.id != pending) {
            requestSeries(focusedSeries.id)
            return@LaunchedEffect
        }

        if (rowListState.layoutInfo.visibleItemsInfo.none { it.index == focusedSeries.index }) {
            rowListState.scrollToItem(focusedSeries.index)
        }
        snapshotFlow {
            rowListState.layoutInfo.visibleItemsInfo.any { it.index == focusedSeries.index }
        }.first { it }
        // Waiting one frame lets the card that matches topSeriesId attach
        // seriesContentFocusRequester before focus is requested.
        withFrameNanos { }
        // This skips stale requests: a newer series request changes pendingSeriesId and restarts
        // this effect, so only the current one focuses and clears it.
        if (pendingSeriesId == focusedSeries.id) {
            seriesContentFocusRequester.requestFocus()
            pendingSeriesId = null
        }
    }
    // Runs on first show, on a connection change and on every category selection. A missing
    // restore, or one saved for another category, resets the grid to the top and focuses the
    // selected chip. Otherwise it reapplies the saved scroll and focus.
    LaunchedEffect(screen.connectionId, screen.selectedCategoryId) {
        if (restore == null || restore.categoryId != screen.selectedCategoryId) {
            rowListState.scrollToItem(0)
            SeriesVisibleFocus.category(
                screen.selectedCategoryId,
                screen.selectedCategoryId,
                visibleSeriesCategories
            )?.let { focus -> requestCategory(focus.id) }
            return@LaunchedEffect
        }
        // Saved indices and offsets are clamped to zero, because scrollToItem does not accept
        // negative values.
        categoryListState.scrollToItem(
            restore.categoryIndex.coerceAtLeast(0),
            restore.categoryOffset.coerceAtLeast(0)
        )
        rowListState.scrollToItem(
            restore.seriesIndex.coerceAtLeast(0),
            restore.seriesOffset.coerceAtLeast(0)
        )
        // The saved focused series may be gone after a reload. The saved index is passed so
        // another series can be chosen in its place, and when none is found focus goes to the
        // category row.
        val restoredSeries = SeriesVisibleFocus.series(
            restore.focusedSeriesId,
            visibleSeries,
            restore.seriesIndex
        )
        if (restoredSeries != null) {
            requestSeries(restoredSeries.id)
        } else {
            SeriesVisibleFocus.category(
                null,
                screen.selectedCategoryId,
                visibleSeriesCategories
            )?.let { focus -> requestCategory(focus.id) }
        }
        // The snapshot is consumed only after it has been applied, so it is used once and not
        // applied again on a later selection.
        consumeRestore()
    }
    // The category filter can remove the focused chip. Focus then moves to a visible category, and
    // to the category search field when none is left.
    LaunchedEffect(visibleSeriesCategories, focusedCategoryId, currentZone) {
        if (currentZone != SeriesTvFocusZone.Category || focusedCategoryId == null) return@LaunchedEffect
        if (visibleSeriesCategories.any { it.id == focusedCategoryId }) return@LaunchedEffect
        // A focused smart category that is not among the loaded categories falls back to "all series".
        val fallbackId = if (
            screen.categories.none { it.id == focusedCategoryId } &&
            focusedCategoryId in setOf(
                favoriteSeriesCategory.id,
                continueWatchingSeriesCategory.id,
                watchedSeriesCategory.id
            )
        ) allSeriesCategory.id else null
        val focus = SeriesVisibleFocus.category(fallbackId, screen.selectedCategoryId, visibleSeriesCategories)
        if (focus != null) {
            requestCategory(focus.id)
        } else {
            requestAfterFrame(categorySearchFocusRequester)
        }
    }
    // A refreshed or filtered list can drop the focused series. A replacement is looked up from
    // the last focused index, and header search gets focus when the grid is empty.
    LaunchedEffect(visibleSeries, focusedSeriesId, currentZone) {
        if (currentZone != SeriesTvFocusZone.Series || focusedSeriesId == null) return@LaunchedEffect
        if (visibleSeries.any { it.id == focusedSeriesId }) return@LaunchedEffect
        val focus = SeriesVisibleFocus.series(null, visibleSeries, focusedSeriesIndex)
        if (focus != null) {
            requestSeries(focus.id)
        } else {
            requestAfterFrame(headerSearchFocusRequester)
        }
    }
    // The id is cleared before use, so focus returns to the card only once per menu close, even if
    // visibleSeries changes later.
    LaunchedEffect(contextRestoreSeriesId, visibleSeries) {
        val restoreId = contextRestoreSeriesId ?: return@LaunchedEffect
        contextRestoreSeriesId = null
        SeriesVisibleFocus.series(restoreId, visibleSeries, focusedSeriesIndex)?.let { focus ->
            requestSeries(focus.id)
        }
    }
    // Back first clears the category filter, then the series search. It is disabled while the
    // context menu is open and when both queries are blank, so in those cases the back press goes
    // to other handlers.
    BackHandler(
        enabled = contextMenuItem == null &&
            (screen.searchQuery.isNotBlank() || screen.categorySearchQuery.isNotBlank())
    ) {
        if (screen.categorySearchQuery.isNotBlank()) {
            searchCategories("")
        } else {
            search("")
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ForgeTvBackButton(
                    back,
                    Modifier.focusRequester(backFocusRequester).focusProperties {
                        right = headerFocusRequester(
                            catalogHeaderFocusDestination(
                                CatalogHeaderFocusNode.Back,
                                CatalogHeaderFocusDirection.Right,
                                seriesReady
                            )
                        )
                        down = headerFocusRequester(
                            catalogHeaderFocusDestination(
                                CatalogHeaderFocusNode.Back,
                                CatalogHeaderFocusDirection.Down,
                                seriesReady
                            )
                        )
                    }
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(stringResource(R.string.cs_series_library).uppercase(), style = ForgeTvTypography.eyebrow)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.nav_series), style = ForgeTvTypography.screenTitle)
                        Text(
                            text = pluralStringResource(
                                R.plurals.cs_titles_connection,
                                screen.series.size,
                                screen.series.size,
                                screen.connectionName
                            ),
                            style = ForgeTvTypography.metadata
                        )
                    }
                }
                ForgeTvCatalogSortButton(
                    screen.sortMode,
                    sortFocusRequester,
                    { mode ->
                        if (mode != screen.sortMode) {
                            // With no focused series, the first visible card is the anchor. With
                            // an empty grid getOrNull yields null and nothing is kept in view.
                            sortAnchorSeriesId = focusedSeriesId
                                ?: visibleSeries.getOrNull(rowListState.firstVisibleItemIndex)?.id
                            sort(mode)
                        }
                    },
                    Modifier.focusProperties {
                        left = headerFocusRequester(
                            catalogHeaderFocusDestination(
                                CatalogHeaderFocusNode.Sort,
                                CatalogHeaderFocusDirection.Left,
                                seriesReady
                            )
                        )
                        right = headerFocusRequester(
                            catalogHeaderFocusDestination(
                                CatalogHeaderFocusNode.Sort,
                                CatalogHeaderFocusDirection.Right,
                                seriesReady
                            )
                        )
                        down = headerFocusRequester(
                            catalogHeaderFocusDestination(
                                CatalogHeaderFocusNode.Sort,
                                CatalogHeaderFocusDirection.Down,
                                seriesReady
                            )
                        )
                    }
                )
                ForgeTvButton(
                    stringResource(R.string.cs_refresh),
                    refresh,
                    Modifier.focusRequester(refreshFocusRequester).focusProperties {
                        left = headerFocusRequester(
                            catalogHeaderFocusDestination(
                                CatalogHeaderFocusNode.Refresh,
                                CatalogHeaderFocusDirection.Left,
                                seriesReady
                            )
                        )
                        down = headerFocusRequester(
                            catalogHeaderFocusDestination(
                                CatalogHeaderFocusNode.Refresh,
                                CatalogHeaderFocusDirection.Down,
                                seriesReady
                            )
                        )
                    },
                    seriesReady,
                    false,
                    true,
                    1f
                ) {
                    Icon(Icons.Filled.Refresh, contentDescription = null)
                }
            }

            Spacer(Modifier.height(5.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                ForgeTvSearchField(
                    screen.searchQuery,
                    search,
                    stringResource(R.string.cs_search_series),
                    "seriesSearch",
                    headerSearchFocusRequester,
                    backFocusRequester,
                    null,
                    categorySearchFocusRequester,
                    {
                        // These fields let Up from the category chips return to this field.
                        currentZone = SeriesTvFocusZone.SeriesSearch
                        searchTarget = SeriesSearchTarget.Series
                    },
                    {
                        // This moves focus to the last focused category chip, or to the category
                        // that SeriesVisibleFocus picks when that chip is not visible.
                        SeriesVisibleFocus.category(
                            focusedCategoryId,
                            screen.selectedCategoryId,
                            visibleSeriesCategories
                        )?.let { focus -> requestCategory(focus.id) }
                    },
                    Modifier.weight(0.65f)
                )
                ForgeTvSearchField(
                    screen.categorySearchQuery,
                    searchCategories,
                    stringResource(R.string.cs_filter_categories),
                    "seriesCategorySearch",
                    categorySearchFocusRequester,
                    headerFocusRequester(
                        catalogHeaderFocusDestination(
                            CatalogHeaderFocusNode.CategorySearch,
                            CatalogHeaderFocusDirection.Up,
                            seriesReady
                        )
                    ),
                    headerSearchFocusRequester,
                    null,
                    {
                        currentZone = SeriesTvFocusZone.CategorySearch
                        searchTarget = SeriesSearchTarget.Categories
                    },
                    {
                        SeriesVisibleFocus.category(
                            focusedCategoryId,
                            screen.selectedCategoryId,
                            visibleSeriesCategories
                        )?.let { focus -> requestCategory(focus.id) }
                    },
                    Modifier.weight(0.35f)
                )
            }

            Spacer(Modifier.height(2.dp))

            if (visibleSeriesCategories.isEmpty()) {
                Text(
                    text = stringResource(R.string.cs_no_categories_match),
                    style = ForgeTvTypography.metadata
                )
            } else {
                LazyRow(
                    state = categoryListState,
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Chips are keyed by category id, so focus and item state follow a category
                    // when filtering shifts positions.
                    items(visibleSeriesCategories, key = { it.id.value }) { category ->
                        SeriesCategoryChip(
                            category = category,
                            selected = category.id == screen.selectedCategoryId,
                            focusRequester = if (
                                category.id == topCategoryId
                            ) categoryChipFocusRequester else null,
                            modifier = Modifier
                                .focusProperties {
                                    // Up from a chip returns to the search field that was used
                                    // last. It defaults to category search before either has been
                                    // focused.
                                    up = if (searchTarget == SeriesSearchTarget.Series) {
                                        headerSearchFocusRequester
                                    } else {
                                        categorySearchFocusRequester
                                    }
                                }
                                .onPreviewKeyEvent { event ->
                                    if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) {
                                        false
                                    } else {
                                        val target = SeriesVisibleFocus.series(focusedSeriesId, visibleSeries)
                                        if (target != null) {
                                            requestSeries(target.id)
                                        } else {
                                            // Key handlers cannot suspend, so the frame-delayed
                                            // focus request runs in the composition scope.
                                            scope.launch { requestAfterFrame(headerSearchFocusRequester) }
                                        }
                                        true
                                    }
                                }
                                .onFocusChanged { state ->
                                    if (state.isFocused) {
                                        currentZone = SeriesTvFocusZone.Category
                                        focusedCategoryId = category.id
                                    }
                                },
                            onClick = { select(category.id) }
                        )
                    }
                }
            }
            if (screen.resultsLimited) {
                Text(
                    text = stringResource(R.string.cs_results_limited),
                    style = ForgeTvTypography.metadata
                )
            }

            Spacer(Modifier.height(2.dp))

            if (screen.loadingSeries) {
                ForgeTvLoadingState(
                    stringResource(R.string.cs_loading_series),
                    context = ForgeTvLoadingContext.Series,
                    delayMillis = 150L,
                    fillMaxSize = true
                )
            } else if (visibleSeries.isEmpty()) {
                // Search results take precedence over the smart-category messages. The watched
                // category has a title but no body.
                val emptyTitleAndBody = when {
                    screen.searchQuery.isNotBlank() -> R.string.cs_no_results to R.string.cs_series_empty_search
                    screen.selectedCategoryId == favoriteSeriesCategory.id -> R.string.cs_no_favorites_yet to R.string.cs_series_empty_favorites
                    screen.selectedCategoryId == continueWatchingSeriesCategory.id -> R.string.cs_nothing_to_continue to R.string.cs_series_empty_continue
                    screen.selectedCategoryId == watchedSeriesCategory.id -> R.string.cs_series_no_watched to null
                    else -> R.string.cs_series_empty_title to R.string.cs_series_empty_category
                }
                ForgeTvEmptyState(
                    title = stringResource(emptyTitleAndBody.first),
                    body = emptyTitleAndBody.second?.let { stringResource(it) },
                    fillMaxSize = true
                )
            } else {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // The card width fills the space left after nine gaps between five columns.
                    // For a maxWidth of 960dp: (960 − 4 × 10) / 5 = 184dp wide, and 184 × 1.5 + 2
                    // = 278dp tall.
                    val columns = 5
                    val columnArrangement = Arrangement.spacedBy(10.dp)
                    val width = (maxWidth - columnArrangement.spacing * (columns - 1)) / columns
                    val cardHeight = width * 1.5f + 2.dp
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        state = rowListState,
                        contentPadding = PaddingValues(2.dp),
                        horizontalArrangement = columnArrangement,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Cards are keyed by series id, so a sort or filter moves each card's
                        // state with its series and not with its slot.
                        itemsIndexed(visibleSeries, key = { _, item -> item.id.value }) { index, item ->
                            ForgeTvPosterCard(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(cardHeight)
                                    .then(
                                        if (item.id == topSeriesId) {
                                            // Only one card ever carries the shared requester.
                                            // Attaching it to several nodes would make
                                            // requestFocus ambiguous.
                                            Modifier.focusRequester(seriesContentFocusRequester)
                                        } else {
                                            Modifier
                                        }
                                    )
                                    .onPreviewKeyEvent { event ->
                                        if (
                                            event.type != KeyEventType.KeyDown ||
                                            event.key != Key.DirectionUp ||
                                            index >= columns
                                        ) {
                                            false
                                        } else {
                                            SeriesVisibleFocus.category(
                                                focusedCategoryId,
                                                screen.selectedCategoryId,
                                                visibleSeriesCategories
                                            )?.let { focus ->
                                                requestCategory(focus.id)
                                                // When no category can take focus this returns
                                                // false, and the key falls through to the default Up
                                                // handling.
                                                true
                                            } ?: false
                                        }
                                    }
                                    .onFocusChanged { state ->
                                        if (state.isFocused) {
                                            currentZone = SeriesTvFocusZone.Series
                                            focusedSeriesId = item.id
                                            focusedSeriesIndex = index
                                        }
                                    },
                                title = item.name,
                                imageUrl = item.coverUrl,
                                watchedState = screen.seriesWatchedStates[item.id] ?: WatchedState.Unwatched,
                                onSelect = {
                                    openDetails(
                                        item,
                                        SeriesCatalogSnapshot(
                                            categoryId = screen.selectedCategoryId,
                                            categoryIndex = categoryListState.firstVisibleItemIndex,
                                            categoryOffset = categoryListState.firstVisibleItemScrollOffset,
                                            seriesIndex = rowListState.firstVisibleItemIndex,
                                            seriesOffset = rowListState.firstVisibleItemScrollOffset,
                                            focusedSeriesId = item.id
                                        )
                                    )
                                },
                                onLongPressStart = { inputState ->
                                    contextMenuInputState = inputState
                                    contextMenuItem = item
                                }
                            )
                        }
                    }
                }
            }
        }
        val contextItem = contextMenuItem
        if (contextItem != null) {
            // The context menu reads the user and watched state at display time, and missing
            // watched state counts as Unwatched.
            val userState = screen.seriesUserStates[contextItem.id]
            val watchedState = screen.seriesWatchedStates[contextItem.id] ?: WatchedState.Unwatched
            SeriesContextMenu(
                contextItem,
                userState,
                watchedState,
                contextMenuInputState,
                {
                    toggleFavorite(contextItem.id)
                    closeContextMenu()
                },
                {
                    // This marks the series watched unless it is already fully Watched, in which
                    // case it clears the watched state.
                    setSeriesWatched(contextItem, watchedState != WatchedState.Watched)
                    closeContextMenu()
                },
                ::closeContextMenu
            )
        }
    }
}
