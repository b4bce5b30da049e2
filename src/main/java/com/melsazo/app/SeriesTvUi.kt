/*
 * Draws the TV screens for a series catalogue and for one series' seasons and episodes with
 * Jetpack Compose, turning SeriesScreen and SeriesDetailsScreen states into layouts and sending
 * every user action back through callbacks. SeriesTvBrowser chooses among loading, empty, error
 * and catalogue views; the catalogue holds a header, two search fields, a row of category chips
 * and a five-column poster grid. A focus move is queued by writing a target id into remembered
 * state. A LaunchedEffect then scrolls the matching lazy list until the item is laid out, waits a
 * frame and calls requestFocus on the item carrying the shared FocusRequester. SeriesTvDetailsView
 * uses the same pattern for season chips and episode rows. Opening a series or playing an episode
 * passes out a snapshot of scroll positions and the focused id, and a restore value fed back in
 * later lets the screen rebuild that position once.
 */
package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.i18n.ForgeFormats
import com.melsazo.app.i18n.rememberForgeDuration
import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.series.SeriesCategorySearch
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.series.SeriesVisibleFocus
import com.melsazo.app.shared.presentation.series.allSeriesCategory
import com.melsazo.app.shared.presentation.series.continueWatchingSeriesCategory
import com.melsazo.app.shared.presentation.series.favoriteSeriesCategory
import com.melsazo.app.shared.presentation.series.watchedSeriesCategory
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Where focus moves from an episode node in the given direction; null when the move is not handled here.
internal fun seriesEpisodeFocusDestination(
    node: SeriesEpisodeFocusNode,
    direction: SeriesEpisodeFocusDirection,
    episodeCount: Int,
): SeriesEpisodeFocusDestination? = node.takeIf { episodeCount > 0 && it.index in 0 until episodeCount }?.let { focused ->
    when (focused.kind) {
        // Returns null for an empty list or an index outside 0 until episodeCount, e.g. index 5
        // with 5 episodes. From the row body only Right is handled, and it moves to the eye of the
        // same episode; Left, Up and Down give null and are left to the default focus search.
        SeriesEpisodeFocusKind.Row -> when (direction) {
            SeriesEpisodeFocusDirection.Right -> SeriesEpisodeFocusDestination.Episode(focused.copy(kind = SeriesEpisodeFocusKind.Eye))
            else -> null
        }
        // From the eye every direction gets a destination, so the default focus search never runs
        // from there.
        SeriesEpisodeFocusKind.Eye -> when (direction) {
            SeriesEpisodeFocusDirection.Left -> SeriesEpisodeFocusDestination.Episode(focused.copy(kind = SeriesEpisodeFocusKind.Row))
            // Right from the eye returns the node unchanged, which keeps focus on the eye instead
            // of letting it move on.
            SeriesEpisodeFocusDirection.Right -> SeriesEpisodeFocusDestination.Episode(focused)
            // Up from the first eye leaves the list for the current season chip; from index 3 it
            // goes to the eye at index 2.
            SeriesEpisodeFocusDirection.Up -> if (focused.index == 0) {
                SeriesEpisodeFocusDestination.CurrentSeason
            } else {
                SeriesEpisodeFocusDestination.Episode(focused.copy(index = focused.index - 1))
            }
            // Down is clamped to the last episode: with 5 episodes the eye at index 4 stays at 4,
            // while index 2 moves to 3.
            SeriesEpisodeFocusDirection.Down -> SeriesEpisodeFocusDestination.Episode(
                focused.copy(index = (focused.index + 1).coerceAtMost(episodeCount - 1)),
            )
        }
    }
}

/**
 * Picks which search field sits above the categories: the last focused target, or Series when none
 * has been focused yet; e.g. null gives Series, and Categories stays Categories.
 */
internal fun seriesSearchTargetAboveCategories(lastFocused: SeriesSearchTarget?): SeriesSearchTarget = lastFocused ?: SeriesSearchTarget.Series

/**
 * Returns the season to refocus after a season menu closes: the season it was opened from if that
 * number is still listed, otherwise the first listed season, and null when no season is left. E.g.
 * origin 3 with [1, 2, 3] gives 3, origin 5 with [1, 2] gives 1, and an empty list gives null.
 */
internal fun seasonFocusAfterContextMenu(originSeason: Int, availableSeasons: List<Int>): Int? =
    originSeason.takeIf(availableSeasons::contains) ?: availableSeasons.firstOrNull()

/**
 * Entry point of the catalogue screen; it only dispatches on the screen state and passes the
 * callbacks through, holding no state of its own.
 */
@Composable
fun SeriesTvBrowser(
    screen: SeriesScreen,
    restore: SeriesCatalogSnapshot?,
    consumeRestore: () -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
    refresh: () -> Unit,
    select: (SeriesCategoryId) -> Unit,
    search: (String) -> Unit,
    searchCategories: (String) -> Unit,
    sort: (CatalogSortMode) -> Unit,
    toggleFavorite: (SeriesId) -> Unit,
    setSeriesWatched: (SeriesItem, Boolean) -> Unit,
    openDetails: (SeriesItem, SeriesCatalogSnapshot) -> Unit,
) {
    // Empty and Failure both use SeriesStatusHeader as their header slot, so back stays reachable.
    // Retry is wired only to the failure action, and Loaded is the only branch that receives the
    // restore snapshot and the browsing callbacks.
    when (screen) {
        is SeriesScreen.Loading -> ForgeTvInitialLoadingState(ForgeTvLoadingContext.Series, back)
        is SeriesScreen.Empty -> ForgeTvEmptyState(
            title = stringResource(R.string.cs_series_empty_title),
            message = screen.message.localizedSharedMessage(),
        ) { SeriesStatusHeader(screen.connectionName, back) }
        is SeriesScreen.Failure -> ForgeTvErrorState(
            title = stringResource(R.string.cs_series_load_failed),
            message = screen.message.localizedSharedMessage(),
            onAction = retry,
        ) { SeriesStatusHeader(screen.connectionName, back) }
        is SeriesScreen.Loaded -> SeriesTvCatalog(
            screen,
            restore,
            consumeRestore,
            back,
            refresh,
            select,
            search,
            searchCategories,
            sort,
            toggleFavorite,
            setSeriesWatched,
            openDetails,
        )
    }
}

/**
 * Header shown above the empty and failure states, stacking the back button, the upper-cased
 * library label, the screen title and the connection name.
 */
@Composable
private fun SeriesStatusHeader(connectionName: String?, back: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(ForgeTvSpacing.small),
    ) {
        ForgeTvBackButton(back)
        Text(stringResource(R.string.cs_series_library).uppercase(), style = ForgeTvTypography.eyebrow)
        Text(stringResource(R.string.nav_series), style = ForgeTvTypography.screenTitle)
        // A null connection name adds no line, so the column then has three children instead of
        // four.
        connectionName?.let { Text(it, style = ForgeTvTypography.metadata) }
    }
}

private fun MutableState<Boolean>.readEpisodeFlag(): Boolean = value

private fun MutableState<Boolean>.writeEpisodeFlag(newValue: Boolean) {
    value = newValue
}

/**
 * Integer division turns milliseconds into whole seconds before formatting, so 90_999 ms becomes
 * 90 s and the fraction is dropped; both resume labels on the details screen go through here.
 */
private fun seriesPosition(ms: Long): String = ForgeFormats.timer(ms / 1000)

// True only for the first key-down of the given key code, ignoring auto-repeat.
private fun KeyEvent.isSeriesDpad(keyCode: Int): Boolean =
    nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
        nativeKeyEvent.keyCode == keyCode &&
        nativeKeyEvent.repeatCount == 0


private fun MutableState<SeriesTvFocusZone>.setSeriesTvCatalogZone(zone: SeriesTvFocusZone) {
    value = zone
}

private fun MutableState<SeriesSearchTarget>.setSeriesSearchTarget(target: SeriesSearchTarget) {
    value = target
}

private fun MutableState<SeriesItem?>.setSelectedSeriesItem(item: SeriesItem?) {
    value = item
}

private fun MutableState<TvContextMenuInputState?>.setCatalogMenuState(state: TvContextMenuInputState?) {
    value = state
}

private fun MutableState<SeriesEpisodeFocusKind>.setEpisodeFocusKind(value: SeriesEpisodeFocusKind) {
    this.value = value
}

private fun MutableState<Int?>.setSelectedEpisodeIndex(index: Int?) {
    value = index
}

private fun MutableState<Int?>.setFocusedEpisodeIndex(index: Int?) {
    value = index
}

private fun MutableState<TvContextMenuInputState?>.setDetailsMenuState(state: TvContextMenuInputState?) {
    value = state
}

/**
 * Loaded catalogue. All focus and menu state below is remembered with screen.connectionId as key,
 * so switching connection starts again in the Category zone with no pending targets and no open
 * menu; the two scroll states are not keyed on it.
 */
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
    // Used to launch a coroutine from a chip's key handler, which runs outside any coroutine.
    val scope = rememberCoroutineScope()
    // Scroll states take the snapshot position only when they are first created; without a
    // snapshot both start at item 0, offset 0.
    val categoryListState = rememberLazyListState(restore?.categoryIndex ?: 0, restore?.categoryOffset ?: 0)
    val rowListState = rememberLazyGridState(restore?.seriesIndex ?: 0, restore?.seriesOffset ?: 0)
    // Each of these two requesters is attached to one item at a time: the chip whose id equals
    // topCategoryId and the poster whose id equals topSeriesId. A requestFocus call therefore
    // lands on whichever item the target ids point to.
    val categoryChipFocusRequester = remember { FocusRequester() }
    val seriesContentFocusRequester = remember { FocusRequester() }
    // One requester per header and search control, used both for focusProperties routing and as
    // the fallback when no chip or poster can take focus.
    val headerSearchFocusRequester = remember { FocusRequester() }
    val categorySearchFocusRequester = remember { FocusRequester() }
    val backFocusRequester = remember { FocusRequester() }
    val sortFocusRequester = remember { FocusRequester() }
    val refreshFocusRequester = remember { FocusRequester() }
    // seriesReady feeds catalogHeaderFocusDestination and enables the refresh button, so the
    // header routes and refresh both change while series are loading.
    val seriesReady = !screen.loadingSeries
    // Area that last had focus; the cleanup effects below act only when it is Category or Series.
    var currentZone by remember(screen.connectionId) { mutableStateOf(SeriesTvFocusZone.Category) }
    // Stays null until a search field gains focus; the chips' Up route treats null like
    // Categories.
    var searchTarget by remember(screen.connectionId) { mutableStateOf<SeriesSearchTarget?>(null) }
    var focusedCategoryId by remember(screen.connectionId) { mutableStateOf<SeriesCategoryId?>(null) }
    // categoryTargetId decides which chip carries the requester and stays set, while
    // pendingCategoryId is the live request that the effect below consumes and clears. A chip can
    // therefore keep the requester after its request is done.
    var categoryTargetId by remember(screen.connectionId) { mutableStateOf<SeriesCategoryId?>(null) }
    var pendingCategoryId by remember(screen.connectionId) { mutableStateOf<SeriesCategoryId?>(null) }
    // focusedSeriesId and focusedSeriesIndex follow the focused poster; seeding them from the
    // snapshot lets Down from a chip return to the restored poster before any poster has been
    // focused.
    var focusedSeriesId by remember(screen.connectionId) { mutableStateOf(restore?.focusedSeriesId) }
    var focusedSeriesIndex by remember(screen.connectionId) { mutableStateOf(restore?.seriesIndex ?: 0) }
    // Seeding seriesTargetId puts the poster requester on the restored series from the first
    // composition.
    var seriesTargetId by remember(screen.connectionId) { mutableStateOf(restore?.focusedSeriesId) }
    var pendingSeriesId by remember(screen.connectionId) { mutableStateOf<SeriesId?>(null) }
    // A non-null item shows SeriesContextMenu over the grid and disables the search BackHandler.
    var contextMenuItem by remember(screen.connectionId) { mutableStateOf<SeriesItem?>(null) }
    // Set when the menu closes so the effect below can send focus back to the poster the menu came
    // from.
    var contextRestoreSeriesId by remember(screen.connectionId) { mutableStateOf<SeriesId?>(null) }
    // Series to keep in view across a sort change; it is set just before sort is called.
    var sortAnchorSeriesId by remember(screen.connectionId) { mutableStateOf<SeriesId?>(null) }
    // Input state handed over by the poster's long press and passed on to the menu; closing the
    // menu resets it to Armed.
    var contextMenuInputState by remember(screen.connectionId) {
        mutableStateOf(TvContextMenuInputState.Armed)
    }

    // Maps a header node from catalogHeaderFocusDestination to its requester. A null node gives
    // FocusRequester.Cancel, which stops the move, and any node not named here maps to the series
    // search field.
    fun headerFocusRequester(node: CatalogHeaderFocusNode?): FocusRequester = when (node) {
        CatalogHeaderFocusNode.Back -> backFocusRequester
        CatalogHeaderFocusNode.Sort -> sortFocusRequester
        CatalogHeaderFocusNode.Refresh -> refreshFocusRequester
        CatalogHeaderFocusNode.CategorySearch -> categorySearchFocusRequester
        null -> FocusRequester.Cancel
        else -> headerSearchFocusRequester
    }

    // Writing pendingCategoryId restarts the chip focus effect, and writing categoryTargetId moves
    // the chip requester to that chip on the next composition, so both are set together.
    fun requestCategory(id: SeriesCategoryId) {
        categoryTargetId = id
        pendingCategoryId = id
    }

    // Same pairing for posters: seriesTargetId moves the poster requester and pendingSeriesId
    // wakes the series focus effect.
    fun requestSeries(id: SeriesId) {
        seriesTargetId = id
        pendingSeriesId = id
    }

    // The id is read before the item is cleared; clearing first would store null, and focus would
    // not return to the poster.
    fun closeContextMenu() {
        contextRestoreSeriesId = contextMenuItem?.id
        contextMenuItem = null
        contextMenuInputState = TvContextMenuInputState.Armed
    }

    // Filtering reruns only when the category list or the category query changes, not on every
    // recomposition.
    val visibleSeriesCategories = remember(screen.categories, screen.categorySearchQuery) {
        SeriesCategorySearch.filter(screen.categories, screen.categorySearchQuery)
    }
    // Series are shown exactly as the screen state lists them; searching and sorting happen
    // outside, through the callbacks.
    val visibleSeries = screen.series
    // Chip that carries categoryChipFocusRequester in this composition, derived from the target
    // id, the selected category and the visible list; when it is null, no chip carries the
    // requester.
    val topCategoryId = SeriesVisibleFocus.category(
        categoryTargetId,
        screen.selectedCategoryId,
        visibleSeriesCategories
    )?.id
    // Poster that carries seriesContentFocusRequester; null leaves every poster without it.
    val topSeriesId = SeriesVisibleFocus.series(seriesTargetId, visibleSeries)?.id
    val sortMode = screen.sortMode

    LaunchedEffect(sortMode, visibleSeries) {
        // Keeps the series that was focused before a sort change in view.
        val anchor = sortAnchorSeriesId ?: return@LaunchedEffect
        // indexOfFirst gives -1 when the anchor is no longer listed, and then nothing scrolls.
        val anchorIndex = visibleSeries.indexOfFirst { it.id == anchor }
        // Scrolling only when the anchor is off screen keeps the grid still when the re-sorted
        // anchor is already visible; e.g. an anchor moving from index 40 to 2 while items 0 to 14
        // are visible causes no scroll.
        if (anchorIndex >= 0 && rowListState.layoutInfo.visibleItemsInfo.none { it.index == anchorIndex }) {
            rowListState.scrollToItem(anchorIndex)
        }
        // Clearing the anchor turns later runs of this effect into no-ops when the list changes
        // without a new sort.
        sortAnchorSeriesId = null
    }
    // Restarts whenever a new request arrives or the filtered categories change, cancelling any
    // wait still in progress from the previous run.
    LaunchedEffect(pendingCategoryId, visibleSeriesCategories) {
        val pending = pendingCategoryId ?: return@LaunchedEffect
        // The returned focus gives the id to use and its index in visibleSeriesCategories, which
        // is the position the chip row scrolls to.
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
        // When a different category comes back, the request is rewritten to that id and this run
        // ends. The write restarts the effect, which then finds matching ids and goes on to scroll
        // and focus.
        if (focusedCategory.id != pending) {
            requestCategory(focusedCategory.id)
            return@LaunchedEffect
        }

        // Scrolling only when the chip is not laid out keeps a row that already shows it from
        // jumping.
        if (categoryListState.layoutInfo.visibleItemsInfo.none { it.index == focusedCategory.index }) {
            categoryListState.scrollToItem(focusedCategory.index)
        }
        // Suspends until layout reports the chip as visible, since only a laid-out item has a node
        // the requester can focus.
        snapshotFlow {
            categoryListState.layoutInfo.visibleItemsInfo.any { it.index == focusedCategory.index }
        }.first { it }
        // One more frame lets the composition that moved categoryChipFocusRequester onto this chip
        // finish before focus is requested.
        withFrameNanos { }
        // Focus is requested, and the request cleared, only while the pending id still matches the
        // chip this run waited for.
        if (pendingCategoryId == focusedCategory.id) {
            categoryChipFocusRequester.requestFocus()
            pendingCategoryId = null
        }
    }
    // Same sequence for posters, except that the grid's first visible index is passed to
    // SeriesVisibleFocus.series as well.
    LaunchedEffect(pendingSeriesId, visibleSeries) {
        val pending = pendingSeriesId ?: return@LaunchedEffect
        val focusedSeries = SeriesVisibleFocus.series(
            pending,
            visibleSeries,
            rowListState.firstVisibleItemIndex
        )
        if (focusedSeries == null) {
            pendingSeriesId = null
            // With no poster to focus, the request is dropped and focus goes to the series search
            // field, so it never waits on a poster that is gone.
            requestAfterFrame(headerSearchFocusRequester)
            return@LaunchedEffect
        }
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
        withFrameNanos { }
        if (pendingSeriesId == focusedSeries.id) {
            seriesContentFocusRequester.requestFocus()
            pendingSeriesId = null
        }
    }
    // Runs when the connection or the selected category changes. Without a snapshot, or with one
    // saved for another category, the grid goes back to the top and focus is queued for the
    // selected category's chip. Otherwise both lists scroll to the saved positions and focus is
    // queued for the saved poster.
    LaunchedEffect(screen.connectionId, screen.selectedCategoryId) {
        if (restore == null || restore.categoryId != screen.selectedCategoryId) {
            // Scrolling to 0 makes a newly selected category start at its first row instead of at
            // the previous category's offset.
            rowListState.scrollToItem(0)
            SeriesVisibleFocus.category(
                screen.selectedCategoryId,
                screen.selectedCategoryId,
                visibleSeriesCategories
            )?.let { focus -> requestCategory(focus.id) }
            return@LaunchedEffect
        }
        // Saved indexes and offsets are clamped at 0 before scrolling, so a negative saved value
        // scrolls to the start.
        categoryListState.scrollToItem(
            restore.categoryIndex.coerceAtLeast(0),
            restore.categoryOffset.coerceAtLeast(0)
        )
        rowListState.scrollToItem(
            restore.seriesIndex.coerceAtLeast(0),
            restore.seriesOffset.coerceAtLeast(0)
        )
        // The saved index is passed along with the saved id, which lets SeriesVisibleFocus.series
        // return another series when the id is no longer listed.
        val restoredSeries = SeriesVisibleFocus.series(
            restore.focusedSeriesId,
            visibleSeries,
            restore.seriesIndex
        )
        // When no poster comes back, focus goes to a category chip instead.
        if (restoredSeries != null) {
            requestSeries(restoredSeries.id)
        } else {
            SeriesVisibleFocus.category(
                null,
                screen.selectedCategoryId,
                visibleSeriesCategories
            )?.let { focus -> requestCategory(focus.id) }
        }
        // consumeRestore runs only on this path, after the scrolls and the focus request are in
        // place; the first branch returns without calling it.
        consumeRestore()
    }
    // Runs when the filtered chips, the focused chip or the zone change. It acts only while the
    // Category zone has focus and the focused chip has just been filtered out of the visible list.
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
        // A filtered-away smart category redirects to allSeriesCategory; for any other chip
        // fallbackId is null, and the choice is left to SeriesVisibleFocus.category with the
        // selected category.
        val focus = SeriesVisibleFocus.category(fallbackId, screen.selectedCategoryId, visibleSeriesCategories)
        if (focus != null) {
            requestCategory(focus.id)
        } else {
            // When no chip can take focus, focus moves to the category search field.
            requestAfterFrame(categorySearchFocusRequester)
        }
    }
    // Poster counterpart: when the focused poster leaves the list while the grid has focus, the
    // last focused index is passed so that another poster can be chosen; if none comes back, focus
    // moves to the series search field.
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
    // Runs after the context menu closes. The id is cleared before the request, so the effect acts
    // once per close even if the list changes later.
    LaunchedEffect(contextRestoreSeriesId, visibleSeries) {
        val restoreId = contextRestoreSeriesId ?: return@LaunchedEffect
        contextRestoreSeriesId = null
        SeriesVisibleFocus.series(restoreId, visibleSeries, focusedSeriesIndex)?.let { focus ->
            requestSeries(focus.id)
        }
    }
    // Active only while no menu is open and some query is present. The category query is cleared
    // first, then the series query: with both set, the first Back clears the category filter, the
    // second clears the series search, and the third reaches the normal back handling because the
    // handler is then disabled.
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

    // The outer Box lets the context menu draw over the whole column.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both routes come from catalogHeaderFocusDestination and depend on seriesReady; a
                // null destination becomes FocusRequester.Cancel.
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
                        // The plural form is picked by the number of series in the screen state,
                        // which is also the first format argument; the connection name follows it.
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
                // Sort button. Its callback ignores the current mode, so choosing the same mode
                // neither sorts nor sets an anchor.
                ForgeTvCatalogSortButton(
                    screen.sortMode,
                    sortFocusRequester,
                    { mode ->
                        if (mode != screen.sortMode) {
                            // The anchor is the focused poster or, if none has been focused, the
                            // first visible one; e.g. firstVisibleItemIndex 10 gives the series at
                            // index 10, and an out-of-range index gives null.
                            sortAnchorSeriesId = focusedSeriesId
                                ?: visibleSeries.getOrNull(rowListState.firstVisibleItemIndex)?.id
                            // The anchor is written before sort is called, so it is already in
                            // place when the re-sorted list arrives and restarts the anchor
                            // effect.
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
                // Refresh is enabled only while series are not loading, the same seriesReady value
                // the header routes use.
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
                // Series search field, with headerSearchFocusRequester as its own requester.
                // Gaining focus marks the SeriesSearch zone and makes Series the field that the
                // chips' Up route returns to. Its second lambda queues focus for the last focused
                // chip, or for one that SeriesVisibleFocus.category picks from the selected
                // category.
                ForgeTvSearchField(
                    screen.searchQuery,
                    search,
                    stringResource(R.string.cs_search_series),
                    "seriesSearch",
                    headerSearchFocusRequester,
                    backFocusRequester,
                    FocusRequester.Default,
                    categorySearchFocusRequester,
                    {
                        currentZone = SeriesTvFocusZone.SeriesSearch
                        searchTarget = SeriesSearchTarget.Series
                    },
                    {
                        SeriesVisibleFocus.category(
                            focusedCategoryId,
                            screen.selectedCategoryId,
                            visibleSeriesCategories
                        )?.let { focus -> requestCategory(focus.id) }
                    },
                    Modifier.weight(0.65f)
                )
                // Category filter field. It records Categories as the search target on focus, and
                // one of its focus routes comes from catalogHeaderFocusDestination for Up from the
                // category search node.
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
                    FocusRequester.Default,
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

            // With no matching category there are no chips, so categoryChipFocusRequester is
            // attached nowhere and the effects above send focus to the category search field
            // instead.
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
                    // Keys are category id values, so a chip keeps its identity and state when
                    // filtering removes chips before it.
                    items(visibleSeriesCategories, key = { it.id.value }) { category ->
                        SeriesCategoryChip(
                            category = category,
                            selected = category.id == screen.selectedCategoryId,
                            focusRequester = if (
                                category.id == topCategoryId
                            ) categoryChipFocusRequester else null,
                            modifier = Modifier
                                .focusProperties {
                                    // Up returns to whichever search field had focus last; a null
                                    // searchTarget falls through to the category search field.
                                    up = if (searchTarget == SeriesSearchTarget.Series) {
                                        headerSearchFocusRequester
                                    } else {
                                        categorySearchFocusRequester
                                    }
                                }
                                .onPreviewKeyEvent { event ->
                                    if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) {
                                        // Only a key-down of DirectionDown is intercepted; every
                                        // other event, including the key-up of Down, goes on to
                                        // the default handling.
                                        false
                                    } else {
                                        // Down aims at the last focused poster, passed without an
                                        // index hint. The event is consumed in both branches, so
                                        // the default downward move never runs from a chip.
                                        val target = SeriesVisibleFocus.series(focusedSeriesId, visibleSeries)
                                        if (target != null) {
                                            requestSeries(target.id)
                                        } else {
                                            // Launched in the composition's scope because the key
                                            // handler runs outside any coroutine.
                                            scope.launch { requestAfterFrame(headerSearchFocusRequester) }
                                        }
                                        true
                                    }
                                }
                                .onFocusChanged { state ->
                                    if (state.isFocused) {
                                        // Recording the zone and the chip here lets the filtering
                                        // effect above notice when this chip disappears.
                                        currentZone = SeriesTvFocusZone.Category
                                        focusedCategoryId = category.id
                                    }
                                },
                            onClick = { select(category.id) }
                        )
                    }
                }
            }
            // Shown when the screen state reports that the result set was limited.
            if (screen.resultsLimited) {
                Text(
                    text = stringResource(R.string.cs_results_limited),
                    style = ForgeTvTypography.metadata
                )
            }

            Spacer(Modifier.height(2.dp))

            // While series load, this replaces the grid, so no poster carries
            // seriesContentFocusRequester until loading ends.
            if (screen.loadingSeries) {
                ForgeTvLoadingState(
                    stringResource(R.string.cs_loading_series),
                    context = ForgeTvLoadingContext.Series,
                    showAfterMillis = 150L,
                    modifier = Modifier.fillMaxSize()
                )
            } else if (visibleSeries.isEmpty()) {
                // A search query takes priority over the category, so an empty search inside
                // Favorites shows the search message. The watched category has no body text, and
                // any other category uses the generic pair.
                val emptyTitleAndBody = when {
                    screen.searchQuery.isNotBlank() -> R.string.cs_no_results to R.string.cs_series_empty_search
                    screen.selectedCategoryId == favoriteSeriesCategory.id -> R.string.cs_no_favorites_yet to R.string.cs_series_empty_favorites
                    screen.selectedCategoryId == continueWatchingSeriesCategory.id -> R.string.cs_nothing_to_continue to R.string.cs_series_empty_continue
                    screen.selectedCategoryId == watchedSeriesCategory.id -> R.string.cs_series_no_watched to null
                    else -> R.string.cs_series_empty_title to R.string.cs_series_empty_category
                }
                ForgeTvEmptyState(
                    title = stringResource(emptyTitleAndBody.first),
                    message = emptyTitleAndBody.second?.let { stringResource(it) },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Card size comes from the available width: with maxWidth 1000.dp, (1000 - 10 × 4)
                // / 5 = 192.dp per column, and a 2:3 poster plus 2.dp gives 192 × 1.5 + 2 =
                // 290.dp.
                BoxWithConstraints(Modifier.fillMaxSize()) {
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
                        // Keys are series id values, so posters keep their identity across
                        // re-sorting. A click opens the details with a snapshot of both scroll
                        // positions, the selected category and this series' id; a long press
                        // stores the input state and opens the context menu for this item.
                        itemsIndexed(visibleSeries, key = { _, item -> item.id.value }) { index, item ->
                            ForgeTvPosterCard(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(cardHeight)
                                    .then(
                                        if (item.id == topSeriesId) {
                                            // Only the target poster gets the shared requester.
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
                                            // Up is intercepted only in the first grid row,
                                            // indexes 0 to 4; from index 7 the grid's own focus
                                            // search moves up a row.
                                            false
                                        } else {
                                            // From the first row, Up goes to the last focused
                                            // chip. If no chip comes back the event is not
                                            // consumed, and the default search runs.
                                            SeriesVisibleFocus.category(
                                                focusedCategoryId,
                                                screen.selectedCategoryId,
                                                visibleSeriesCategories
                                            )?.let { focus ->
                                                requestCategory(focus.id)
                                                true
                                            } ?: false
                                        }
                                    }
                                    .onFocusChanged { state ->
                                        if (state.isFocused) {
                                            // Records the zone, id and index; the index is the
                                            // hint used when this poster later drops out of the
                                            // list.
                                            currentZone = SeriesTvFocusZone.Series
                                            focusedSeriesId = item.id
                                            focusedSeriesIndex = index
                                        }
                                    },
                                title = item.name,
                                imageUrl = item.coverUrl,
                                year = item.year,
                                rating = item.rating,
                                posterBadges = PosterBadgeState(watchedState = screen.seriesWatchedStates[item.id] ?: WatchedState.Unwatched),
                                onClick = {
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
                                onLongClick = { inputState ->
                                    contextMenuInputState = inputState
                                    contextMenuItem = item
                                }
                            )
                        }
                    }
                }
            }
        }
        // Copying to a local lets Kotlin smart-cast the delegated state to non-null inside the
        // block.
        val contextItem = contextMenuItem
        if (contextItem != null) {
            val userState = screen.seriesUserStates[contextItem.id]
            // A series without a stored watched state counts as Unwatched.
            val watchedState = screen.seriesWatchedStates[contextItem.id] ?: WatchedState.Unwatched
            SeriesContextMenu(
                contextItem,
                userState,
                watchedState,
                contextMenuInputState,
                {
                    // Each action calls its callback first and then closes the menu, which queues
                    // focus back to the poster.
                    toggleFavorite(contextItem.id)
                    closeContextMenu()
                },
                {
                    // The requested value is the opposite of the current state: Watched asks for
                    // false, and any other state asks for true.
                    setSeriesWatched(contextItem, watchedState != WatchedState.Watched)
                    closeContextMenu()
                },
                ::closeContextMenu
            )
        }
    }
}

/**
 * Picks the requester of the search field above the categories for the given target state. The
 * state here holds a non-null target, so the result follows it: Series gives the series search
 * requester, Categories the category one.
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
    pendingTopRestoreSeriesId.writeTopRestoreSeriesId(currentItem.readCurrentItem()?.id)
    currentItem.setSelectedSeriesItem(null)
    contextMenuInputState.setContextMenuState(TvContextMenuInputState.Armed)
}

private fun seriesTvCatalogOnContextPlay(
    onPlay: (SeriesId) -> Unit,
    item: SeriesItem,
    currentItem: MutableState<SeriesItem?>,
    pendingTopRestoreSeriesId: MutableState<SeriesId?>,
    contextMenuInputState: MutableState<TvContextMenuInputState>,
) {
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
    onWatchedChanged(item, watchedState != WatchedState.Watched)
    seriesTvCatalogCloseContextMenu(currentItem, pendingTopRestoreSeriesId, contextMenuInputState)
}

/**
 * Writes the same category id into both states in one call; a null id clears both.
 */
fun seriesTvCatalogRequestCategory(
    pendingCategoryFocusRequest: MutableState<SeriesCategoryId?>,
    selectedCategoryIndex: MutableState<SeriesCategoryId?>,
    categoryId: SeriesCategoryId?,
) {
    pendingCategoryFocusRequest.writeRequestedCategory(categoryId)
    selectedCategoryIndex.writeVisibleCategory(categoryId)
}

/**
 * Writes the same series id into both states in one call; a null id clears both.
 */
fun seriesTvCatalogRequestSeries(
    pendingSeriesFocusRequest: MutableState<SeriesId?>,
    pendingTopRestoreSeriesId: MutableState<SeriesId?>,
    seriesId: SeriesId?,
) {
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

private fun MutableState<TvContextMenuInputState>.setContextMenuState(state: TvContextMenuInputState) {
    value = state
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
            pendingSeriesFocusRequest.writePendingSeriesId(
                selectedSeriesId.readSeriesId()
                    ?: seriesItems.getOrNull(gridState.firstVisibleItemIndex)?.id,
            )
            onSortModeChange(nextMode)
        }
    }

private fun seriesTvCatalogRequestVisibleCategory(
    loadedState: SeriesScreen.Loaded,
    groupedCategories: List<SeriesCategory>,
    selectedGroupedItem: MutableState<SeriesCategoryId?>,
    pendingCategoryFocusRequest: MutableState<SeriesCategoryId?>,
    selectedCategoryIndex: MutableState<SeriesCategoryId?>,
) {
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
    groupedCategories: List<SeriesCategory>,
    selectedGroupedItem: MutableState<SeriesCategoryId?>,
    pendingCategoryFocusRequest: MutableState<SeriesCategoryId?>,
    selectedCategoryIndex: MutableState<SeriesCategoryId?>,
) {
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

/**
 * One category chip of the browser; [focusRequester] is attached only to the chip that should take
 * focus.
 */
@Composable
private fun SeriesCategoryChip(
    category: SeriesCategory,
    selected: Boolean,
    focusRequester: FocusRequester?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    ForgeTvCategoryChip(
        text = category.name,
        selected = selected,
        onClick = onClick,
        modifier = if (focusRequester != null) modifier.focusRequester(focusRequester) else modifier,
    )
}

/**
 * Long-press menu for one catalogue poster with a favorite action and a watched action. The title
 * is upper-cased with Locale.ROOT, so it does not depend on the device locale.
 */
@Composable
private fun SeriesContextMenu(
    series: SeriesItem,
    userState: SeriesUserState?,
    watchedState: WatchedState,
    inputState: TvContextMenuInputState,
    onToggleFavorite: () -> Unit,
    onToggleWatched: () -> Unit,
    onDismiss: () -> Unit
) {
    // A series with no user state counts as not favorite.
    val favorite = userState?.favorite == true
    ForgeTvContextMenu(
        stringResource(R.string.cs_series_actions).uppercase(Locale.ROOT),
        series.name,
        series.id,
        inputState,
        onDismiss,
        listOf(
            ForgeTvContextMenuAction(
                label = stringResource(if (favorite) R.string.cin_details_remove_favorite else R.string.cin_details_add_favorite),
                onClick = onToggleFavorite,
                icon = { ForgeTvHeartIcon(filled = favorite, tint = if (favorite) ForgeTvColors.favorite else ForgeTvColors.textPrimary) }
            ),
            ForgeTvContextMenuAction(
                label = stringResource(if (watchedState == WatchedState.Watched) {
                    R.string.cs_mark_series_unwatched
                } else {
                    R.string.cs_mark_series_watched
                }),
                onClick = onToggleWatched,
                icon = {
                    ForgeTvEyeIcon(
                        closed = watchedState != WatchedState.Unwatched,
                        tint = watchedState.forgeTvColor()
                    )
                }
            )
        )
    )
}

/**
 * Details screen for one series. Loading and Failure show ForgeTvDetailsStatus with the title,
 * poster and back, and only Failure offers retry. Loaded draws a full-screen backdrop, two
 * gradient scrims and the details content on top.
 */
@Composable
fun SeriesTvDetailsView(
    screen: SeriesDetailsScreen,
    restore: SeriesDetailsSnapshot?,
    restoreConsumed: () -> Unit,
    selectSeason: (Int) -> Unit,
    selectEpisode: (SeriesEpisodeId) -> SeriesEpisode?,
    canPlay: (SeriesEpisode) -> Boolean,
    play: (SeriesEpisode, SeriesEpisodePlaybackStart, SeriesDetailsSnapshot) -> Unit,
    toggleFavorite: () -> Unit,
    toggleSeriesWatched: () -> Unit,
    toggleSeasonWatched: (Int, Boolean) -> Unit,
    toggleEpisodeWatched: (SeriesEpisodeId, Boolean) -> Unit,
    back: () -> Unit,
    retry: () -> Unit
) {
    when (screen) {
        is SeriesDetailsScreen.Loading -> {
            ForgeTvDetailsStatus(kind = ForgeDetailsKind.Series, title = screen.title, posterUrl = screen.posterUrl, message = stringResource(R.string.cs_loading_series_details), onBack = back, episodeLabel = screen.episodeLabel)
        }
        is SeriesDetailsScreen.Failure -> {
            ForgeTvDetailsStatus(kind = ForgeDetailsKind.Series, title = screen.title, posterUrl = screen.posterUrl, message = screen.message.localizedSharedMessage(), onBack = back, episodeLabel = screen.episodeLabel, loading = false, onRetry = retry)
        }
        is SeriesDetailsScreen.Loaded -> {
            Box(modifier = Modifier.fillMaxSize().background(ForgeTvColors.background)) {
                // The backdrop falls back to the cover when the details carry no backdrop URL.
                ForgeRemoteImage(
                    url = screen.details.backdropUrl ?: screen.details.coverUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                // The horizontal scrim is opaque at the left edge, 82% at 58% of the width and 28%
                // at the right, and the vertical one fades to 90% at the bottom, so text on the
                // left and at the bottom sits on a dark background.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                0f to ForgeTvColors.background,
                                0.58f to ForgeTvColors.background.copy(alpha = 0.82f),
                                1f to ForgeTvColors.background.copy(alpha = 0.28f)
                            )
                        )
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent, 1f to ForgeTvColors.background.copy(alpha = 0.9f)
                            )
                        )
                )
                LoadedSeriesTvDetails(screen, restore, restoreConsumed, selectSeason, selectEpisode, canPlay, play, toggleFavorite, toggleSeriesWatched, toggleSeasonWatched, toggleEpisodeWatched, back)
            }
        }
    }
}

// Series details screen with its season and episode rows; the effects restore focus and scroll position.
@Composable
private fun LoadedSeriesTvDetails(
    screen: SeriesDetailsScreen.Loaded,
    restoredSnapshot: SeriesDetailsSnapshot?,
    onRestoreConsumed: () -> Unit,
    onSelectSeason: (Int) -> Unit,
    onSelectEpisode: (SeriesEpisodeId) -> SeriesEpisode?,
    onCanPlay: (SeriesEpisode) -> Boolean,
    onPlaySeriesEpisode: (SeriesEpisode, SeriesEpisodePlaybackStart, SeriesDetailsSnapshot) -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleSeriesWatched: () -> Unit,
    onToggleSeasonWatched: (Int, Boolean) -> Unit,
    onToggleEpisodeWatched: (SeriesEpisodeId, Boolean) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Both list states start at item 0; saved positions are applied later by the first effect
    // below through scrollToItem.
    val seasonListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()
    val backFocusRequester = remember { FocusRequester() }
    val playFocusRequester = remember { FocusRequester() }
    val favoriteFocusRequester = remember { FocusRequester() }
    val watchedFocusRequester = remember { FocusRequester() }
    val seasonFocusRequester = remember { FocusRequester() }
    val episodeFocusRequester = remember { FocusRequester() }
    // Passed as toggleFocusRequester, so it sits on the eye of the focus-target episode, and only
    // while the last focus kind there is not Row.
    val episodeRowFocusRequester = remember { FocusRequester() }
    val selectedSeason = screen.selectedSeason
    val episodes = selectedSeason?.episodes.orEmpty()
    // Without a selected episode in the screen state, the season's first episode is used for the
    // play buttons and the focus routes.
    val selectedEpisode = screen.selectedEpisode ?: episodes.firstOrNull()
    // All state below is keyed on the series id, so opening another series resets episode focus,
    // the init flag and the season menu.
    val screenKey = screen.seriesId
    var focusedEpisodeId by remember(screenKey) { mutableStateOf<SeriesEpisodeId?>(null) }
    var focusedEpisodeKind by remember(screenKey) {
        mutableStateOf(SeriesEpisodeFocusKind.Row)
    }
    // Guard that makes the setup effect do its work once per series, even if restoredSnapshot
    // changes later.
    var initialized by remember(screenKey) { mutableStateOf(false) }
    // contextSeasonNumber is the season whose menu is open; pendingContextRestoreSeason is set
    // when that menu closes, so the effect below can focus the season again.
    var contextSeasonNumber by remember(screenKey) { mutableStateOf<Int?>(null) }
    var pendingContextRestoreSeason by remember(screenKey) { mutableStateOf<Int?>(null) }
    // Held as a MutableState object rather than delegated; the long-click handler and
    // closeSeasonContextMenu read and write it through .value.
    val contextInputState = remember(screenKey) { mutableStateOf(TvContextMenuInputState.Armed) }

    // Hides the season menu and remembers which season should take focus back.
    fun closeSeasonContextMenu() {
        // The menu can close while the key press that acted on it is still held down. In that case
        // the input state stays AwaitingOriginRelease, so
        // the still-held press stays tracked until it is released.
        val activationStillHeld = contextSeasonNumber != null &&
            contextInputState.value == TvContextMenuInputState.AwaitingOriginRelease
        pendingContextRestoreSeason = contextSeasonNumber
        contextSeasonNumber = null
        if (activationStillHeld) {
            contextInputState.value = TvContextMenuInputState.AwaitingOriginRelease
        }
    }

    // Initial placement. Without a snapshot it scrolls to the selected season chip and focuses it,
    // or focuses the back button when there are no seasons. With a snapshot it restores the season
    // row position and then focuses the saved episode if it still exists, or else the season chip
    // or the back button.
    LaunchedEffect(screen.seriesId, restoredSnapshot) {
        if (initialized) return@LaunchedEffect
        val snapshot = restoredSnapshot
        if (snapshot == null) {
            if (screen.details.seasons.isNotEmpty()) {
                // A season number with no match gives -1, which is clamped to 0, so the first chip
                // is shown.
                val selectedIndex = screen.details.seasons.indexOfFirst {
                    it.seasonNumber == screen.selectedSeasonNumber
                }.coerceAtLeast(0)
                seasonListState.scrollToItem(selectedIndex, 0)
                seasonFocusRequester.requestAfterFrame()
            } else {
                backFocusRequester.requestAfterFrame()
            }
            initialized = true
            return@LaunchedEffect
        }
        if (screen.details.seasons.isNotEmpty()) {
            // The saved index is clamped into the list; e.g. with 3 seasons a saved index of 7
            // scrolls to index 2.
            seasonListState.scrollToItem(
                index = snapshot.seasonIndex.coerceIn(0, screen.details.seasons.lastIndex),
                scrollOffset = snapshot.seasonOffset.coerceAtLeast(0),
            )
        }
        // The saved episode must be in the selected season's current list. The play buttons save
        // null, so after playing from them focus comes back to the season chip instead.
        val restoredEpisodeId = snapshot.focusedEpisodeId?.takeIf { focusedId ->
            episodes.any { it.id == focusedId }
        }
        if (restoredEpisodeId == null) {
            if (screen.details.seasons.isNotEmpty()) {
                seasonFocusRequester.requestAfterFrame()
            } else {
                backFocusRequester.requestAfterFrame()
            }
            // onRestoreConsumed is called on both snapshot paths once focus is requested, but not
            // on the path without a snapshot.
            onRestoreConsumed()
            initialized = true
            return@LaunchedEffect
        }
        focusedEpisodeId = restoredEpisodeId
        focusedEpisodeKind = SeriesEpisodeFocusKind.Row
        // episodes is non-empty here because the saved id was found in it, so coerceIn(0,
        // lastIndex) gets a valid range; e.g. with 6 episodes a saved index of 9 scrolls to 5.
        episodeListState.scrollToItem(
            index = snapshot.episodeIndex.coerceIn(0, episodes.lastIndex),
            scrollOffset = snapshot.episodeOffset.coerceAtLeast(0),
        )
        // Setting focusedEpisodeId above makes the restored row the focus target that carries
        // episodeFocusRequester.
        episodeFocusRequester.requestAfterFrame()
        onRestoreConsumed()
        initialized = true
    }

    // When the season changes after setup and no snapshot is present, the episode list scrolls to
    // the selected episode, or to the top when it is not found. The remembered episode focus is
    // dropped, so routing goes back to the selected episode's row.
    LaunchedEffect(screen.selectedSeasonNumber) {
        if (initialized && restoredSnapshot == null) {
            val selectedIndex = episodes.indexOfFirst { it.id == screen.selectedEpisodeId }
                .coerceAtLeast(0)
            // Guarded because a season with no episodes gives scrollToItem no item to scroll to.
            if (episodes.isNotEmpty()) episodeListState.scrollToItem(selectedIndex, 0)
            focusedEpisodeId = null
            focusedEpisodeKind = SeriesEpisodeFocusKind.Row
        }
    }

    // Runs after the season menu closes and pendingContextRestoreSeason has been set.
    LaunchedEffect(pendingContextRestoreSeason) {
        val targetSeason = pendingContextRestoreSeason ?: return@LaunchedEffect
        val targetFocus = seasonFocusAfterContextMenu(
            targetSeason,
            screen.details.seasons.map { it.seasonNumber },
        )
        // With no seasons left there is nothing to focus, so the request is dropped.
        if (targetFocus == null) {
            pendingContextRestoreSeason = null
            return@LaunchedEffect
        }
        // seasonFocusRequester is attached to the chip that matches screen.selectedSeasonNumber,
        // so a fallback season is selected first; e.g. origin 5 with seasons [1, 2] selects 1.
        if (screen.selectedSeasonNumber != targetFocus) {
            onSelectSeason(targetFocus)
        }
        val index = screen.details.seasons.indexOfFirst { it.seasonNumber == targetFocus }
        if (index >= 0) {
            // Scrolls only when the chip is not laid out, so a visible chip leaves the row still.
            val rendered = seasonListState.layoutInfo.visibleItemsInfo.any { it.index == index }
            if (!rendered) seasonListState.scrollToItem(index, 0)
        }
        seasonFocusRequester.requestAfterFrame()
        pendingContextRestoreSeason = null
    }

    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = ForgeTvSpacing.screenHorizontal, vertical = ForgeTvSpacing.screenVertical),
        ) {
            // Down from back goes to the favorite button.
            ForgeTvBackButton(
                onClick = onBack,
                modifier = Modifier
                    .focusRequester(backFocusRequester)
                    .focusProperties { down = favoriteFocusRequester },
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(168.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ForgeRemoteImage(
                    url = screen.details.coverUrl,
                    contentDescription = stringResource(R.string.cs_poster_for, screen.details.title),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .width(108.dp)
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(ForgeTvShapes.medium))
                        .border(1.dp, ForgeTvColors.borderStrong, RoundedCornerShape(ForgeTvShapes.medium)),
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        stringResource(R.string.cs_series_eyebrow).uppercase(),
                        style = ForgeTvTypography.eyebrow,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = screen.details.title,
                            style = ForgeTvTypography.detailTitle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // Favorite button. Down goes to the play button when the selected episode
                        // can be played, and to the selected season chip otherwise.
                        ForgeTvIconButton(
                            contentDescription = stringResource(
                                if (screen.seriesUserState?.favorite == true) {
                                    R.string.cin_details_remove_favorite
                                } else {
                                    R.string.cin_details_add_favorite
                                },
                            ),
                            onClick = onToggleFavorite,
                            modifier = Modifier
                                .focusRequester(favoriteFocusRequester)
                                .focusProperties {
                                    up = backFocusRequester
                                    right = watchedFocusRequester
                                    down = if (selectedEpisode != null && onCanPlay(selectedEpisode)) {
                                        playFocusRequester
                                    } else {
                                        seasonFocusRequester
                                    }
                                },
                            tint = if (screen.seriesUserState?.favorite == true) {
                                ForgeTvColors.favorite
                            } else {
                                ForgeTvColors.textPrimary
                            },
                        ) { favoriteIconTint ->
                            ForgeTvHeartIcon(
                                filled = screen.seriesUserState?.favorite == true,
                                tint = favoriteIconTint,
                            )
                        }
                        // Watched toggle for the whole series; its label offers the opposite of
                        // the current state, and its tint comes from the watched colour mapping.
                        ForgeTvIconButton(
                            contentDescription = if (screen.seriesWatchedState == WatchedState.Watched) {
                                stringResource(R.string.cs_mark_series_unwatched)
                            } else {
                                stringResource(R.string.cs_mark_series_watched)
                            },
                            onClick = onToggleSeriesWatched,
                            modifier = Modifier
                                .focusRequester(watchedFocusRequester)
                                .focusProperties {
                                    up = backFocusRequester
                                    left = favoriteFocusRequester
                                    down = if (selectedEpisode != null && onCanPlay(selectedEpisode)) {
                                        playFocusRequester
                                    } else {
                                        seasonFocusRequester
                                    }
                                },
                            tint = screen.seriesWatchedState.forgeTvColor(),
                        ) { watchedIconTint ->
                            ForgeTvEyeIcon(
                                closed = screen.seriesWatchedState == WatchedState.Unwatched,
                                tint = watchedIconTint,
                            )
                        }
                    }
                    // Joins the parts that exist; e.g. year 2019, rating 8.5 and genre Drama give
                    // "2019  ·  ★ 8.5  ·  Drama". With none of them the string is empty, and no
                    // line is drawn.
                    val meta = listOfNotNull(
                        screen.details.year?.toString(),
                        screen.details.rating?.let { "★ ${it.toDouble()}" },
                        screen.details.genre,
                    ).joinToString("  ·  ")
                    if (meta.isNotEmpty()) {
                        Text(
                            meta,
                            color = ForgeTvColors.textSecondary,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // A series without a plot shows the generic no-description text.
                    Text(
                        text = screen.details.plot ?: stringResource(R.string.cs_no_description),
                        style = ForgeTvTypography.body,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The play row appears only when there is an episode to act on.
                    if (selectedEpisode != null) {
                        val selectedWatchedState =
                            screen.episodeWatchedStates[selectedEpisode.id] ?: WatchedState.Unwatched
                        // A watched episode never offers resume; otherwise
                        // SeriesEpisodePlaybackProgressPolicy turns the saved progress, which may
                        // be null, into a position or null.
                        val resumePosition =
                            if (selectedWatchedState == WatchedState.Watched) null
                            else SeriesEpisodePlaybackProgressPolicy.resumePosition(
                                screen.playbackProgressByEpisodeId[selectedEpisode.id],
                            )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The label reads resume at the saved time, or play. The snapshot it
                            // sends has focusedEpisodeId null, so a later restore focuses the
                            // season chip rather than an episode.
                            ForgeTvButton(
                                text = resumePosition?.let {
                                    stringResource(R.string.cs_resume_at, seriesPosition(it))
                                } ?: stringResource(R.string.cs_play),
                                onClick = {
                                    onPlaySeriesEpisode(
                                        selectedEpisode,
                                        if (resumePosition != null) {
                                            SeriesEpisodePlaybackStart.Resume(resumePosition)
                                        } else {
                                            SeriesEpisodePlaybackStart.Beginning
                                        },
                                        SeriesDetailsSnapshot(
                                            seasonIndex = seasonListState.firstVisibleItemIndex,
                                            seasonOffset = seasonListState.firstVisibleItemScrollOffset,
                                            episodeIndex = episodeListState.firstVisibleItemIndex,
                                            episodeOffset = episodeListState.firstVisibleItemScrollOffset,
                                            focusedEpisodeId = null,
                                        ),
                                    )
                                },
                                enabled = onCanPlay(selectedEpisode),
                                modifier = Modifier
                                    .focusRequester(playFocusRequester)
                                    .focusProperties {
                                        up = favoriteFocusRequester
                                        down = seasonFocusRequester
                                    },
                            )
                            // Start from the beginning appears only next to a resume option. It
                            // always sends Beginning, with the same kind of snapshot.
                            if (resumePosition != null) {
                                ForgeTvButton(
                                    text = stringResource(R.string.cs_start_beginning),
                                    onClick = {
                                        onPlaySeriesEpisode(
                                            selectedEpisode,
                                            SeriesEpisodePlaybackStart.Beginning,
                                            SeriesDetailsSnapshot(
                                                seasonIndex = seasonListState.firstVisibleItemIndex,
                                                seasonOffset = seasonListState.firstVisibleItemScrollOffset,
                                                episodeIndex = episodeListState.firstVisibleItemIndex,
                                                episodeOffset = episodeListState.firstVisibleItemScrollOffset,
                                                focusedEpisodeId = null,
                                            ),
                                        )
                                    },
                                    enabled = onCanPlay(selectedEpisode),
                                    primary = false,
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            if (screen.details.seasons.isEmpty()) {
                Text(stringResource(R.string.cs_no_seasons), style = ForgeTvTypography.body)
            } else {
                LazyRow(
                    state = seasonListState,
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Chips are keyed by season number. A long press records the season and the
                    // input state it came with, which opens SeasonContextMenu below.
                    items(screen.details.seasons, key = { it.seasonNumber }) { season ->
                        SeasonItem(
                            season = season,
                            selected = screen.selectedSeasonNumber == season.seasonNumber,
                            onClick = { onSelectSeason(season.seasonNumber) },
                            seasonWatchedState = screen.seasonWatchedStates[season.seasonNumber]
                                ?: WatchedState.Unwatched,
                            onLongClick = {
                                contextSeasonNumber = season.seasonNumber
                                contextInputState.value = it
                            },
                            modifier = Modifier
                                .then(
                                    if (season.seasonNumber == screen.selectedSeasonNumber) {
                                        // Only the selected season's chip carries
                                        // seasonFocusRequester, so every request for the season
                                        // row lands on the selected season.
                                        Modifier.focusRequester(seasonFocusRequester)
                                    } else {
                                        Modifier
                                    },
                                )
                                .focusProperties {
                                    // Up goes to play whenever there is an episode, whether or not
                                    // it can be played. Down goes to the focus-target episode row,
                                    // or to the default search when the season is empty.
                                    up = if (selectedEpisode != null) playFocusRequester else backFocusRequester
                                    down = if (episodes.isNotEmpty()) {
                                        episodeFocusRequester
                                    } else {
                                        FocusRequester.Default
                                    }
                                },
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    selectedSeason?.displayName ?: stringResource(R.string.cs_episodes),
                    style = ForgeTvTypography.eyebrow,
                )
                if (episodes.isEmpty()) {
                    Text(stringResource(R.string.cs_no_episodes), style = ForgeTvTypography.body)
                } else {
                    LazyColumn(
                        state = episodeListState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 0.dp, top = 3.dp, end = 0.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The focus target is the last focused episode, or the selected one until
                        // an episode has been focused; only that row carries
                        // episodeFocusRequester.
                        itemsIndexed(episodes, key = { _, episode -> episode.id.value }) { index, item ->
                            val focusTarget = item.id == (focusedEpisodeId ?: selectedEpisode?.id)
                            EpisodeItem(
                                item = item,
                                selected = screen.selectedEpisodeId == item.id,
                                onFocus = {
                                    focusedEpisodeId = item.id
                                    focusedEpisodeKind = it
                                    onSelectEpisode(item.id)
                                },
                                onPlay = {
                                    onPlaySeriesEpisode(
                                        item,
                                        SeriesEpisodePlaybackStart.Resume(it),
                                        SeriesDetailsSnapshot(
                                            seasonIndex = seasonListState.firstVisibleItemIndex,
                                            seasonOffset = seasonListState.firstVisibleItemScrollOffset,
                                            episodeIndex = episodeListState.firstVisibleItemIndex,
                                            episodeOffset = episodeListState.firstVisibleItemScrollOffset,
                                            focusedEpisodeId = item.id,
                                        ),
                                    )
                                },
                                watchedState = screen.episodeWatchedStates[item.id] ?: WatchedState.Unwatched,
                                onToggleWatched = { onToggleEpisodeWatched(item.id, it) },
                                playbackProgress = screen.playbackProgressByEpisodeId[item.id],
                                onStartFromBeginning = {
                                    onPlaySeriesEpisode(
                                        item,
                                        SeriesEpisodePlaybackStart.Beginning,
                                        SeriesDetailsSnapshot(
                                            seasonIndex = seasonListState.firstVisibleItemIndex,
                                            seasonOffset = seasonListState.firstVisibleItemScrollOffset,
                                            episodeIndex = episodeListState.firstVisibleItemIndex,
                                            episodeOffset = episodeListState.firstVisibleItemScrollOffset,
                                            focusedEpisodeId = item.id,
                                        ),
                                    )
                                },
                                toggleFocusRequester = episodeRowFocusRequester.takeIf {
                                    // The eye of the target row gets the requester only when Eye
                                    // was the last kind focused there.
                                    focusTarget && focusedEpisodeKind != SeriesEpisodeFocusKind.Row
                                },
                                modifier = Modifier
                                    .then(
                                        if (focusTarget) {
                                            Modifier.focusRequester(episodeFocusRequester)
                                        } else {
                                            Modifier
                                        },
                                    )
                                    .focusProperties {
                                        // Only the first row routes Up to the selected season
                                        // chip; lower rows use the list's own upward search.
                                        if (index == 0) {
                                            up = seasonFocusRequester
                                        }
                                    },
                            )
                        }
                    }
                }
            }
        }
        // The menu needs both the number and a season that still exists; if the season disappears,
        // the menu is hidden while contextSeasonNumber stays set.
        val menuSeasonNumber = contextSeasonNumber
        val menuSeason = menuSeasonNumber?.let { number ->
            screen.details.seasons.firstOrNull { it.seasonNumber == number }
        }
        if (menuSeasonNumber != null && menuSeason != null) {
            // A season without a stored state counts as Unwatched, and the toggle asks for the
            // opposite of Watched.
            val menuWatchedState = screen.seasonWatchedStates[menuSeasonNumber] ?: WatchedState.Unwatched
            SeasonContextMenu(
                seasonName = menuSeason.displayName,
                seasonNumber = menuSeasonNumber,
                watchedState = menuWatchedState,
                inputState = contextInputState.value,
                onToggleWatched = {
                    onToggleSeasonWatched(
                        menuSeasonNumber,
                        menuWatchedState != WatchedState.Watched,
                    )
                    closeSeasonContextMenu()
                },
                onDismiss = ::closeSeasonContextMenu,
            )
        }
    }
}

private fun MutableState<SeriesEpisodeId?>.episodeIdValue(): SeriesEpisodeId? = value
private fun MutableState<SeriesEpisodeId?>.setEpisodeId(value: SeriesEpisodeId?) { this.value = value }

private fun MutableState<SeriesEpisodeFocusKind>.focusKindValue(): SeriesEpisodeFocusKind = value
private var MutableState<Boolean>.isFlagSet: Boolean
    get() = value
    set(value) {
        this.value = value
    }
private fun MutableState<Int?>.readAnchorIndex(): Int? = value
private fun MutableState<Int?>.readEpisodeIndex(): Int? = value
private fun MutableState<Int?>.writeAnchorIndex(value: Int?) { this.value = value }
private fun MutableState<Int?>.writeEpisodeIndex(value: Int?) { this.value = value }
private fun MutableState<TvContextMenuInputState>.menuInputStateValue(): TvContextMenuInputState = value

private fun seriesDetailsSnapshot(
    seasonListState: LazyListState,
    episodeListState: LazyListState,
    focusedEpisodeId: SeriesEpisodeId,
): SeriesDetailsSnapshot = SeriesDetailsSnapshot(
    seasonIndex = seasonListState.firstVisibleItemIndex,
    seasonOffset = seasonListState.firstVisibleItemScrollOffset,
    episodeIndex = episodeListState.firstVisibleItemIndex,
    episodeOffset = episodeListState.firstVisibleItemScrollOffset,
    focusedEpisodeId = focusedEpisodeId,
)

private fun playEpisode(
    loadedState: SeriesDetailsScreen.Loaded,
    onPlayEpisode: (
        SeriesEpisode,
        SeriesEpisodePlaybackStart,
        SeriesDetailsSnapshot,
    ) -> Unit,
    seasonListState: LazyListState,
    episodeListState: LazyListState,
    episode: SeriesEpisode,
) {
    val progress = loadedState.playbackProgressByEpisodeId[episode.id]
    val effectiveProgress = progress.takeUnless {
        loadedState.episodeWatchedStates[episode.id] == WatchedState.Watched
    }
    onPlayEpisode(
        episode,
        SeriesEpisodePlaybackProgressPolicy.start(effectiveProgress),
        seriesDetailsSnapshot(seasonListState, episodeListState, episode.id),
    )
}

private fun requestEpisodeFocus(
    selectEpisode: (SeriesEpisodeId) -> SeriesEpisode,
    targetEpisodeId: SeriesEpisodeId,
    kind: SeriesEpisodeFocusKind,
    coroutineScope: CoroutineScope,
    pendingEpisodeId: MutableState<SeriesEpisodeId?>,
    pendingFocusKind: MutableState<SeriesEpisodeFocusKind>,
    episodes: List<SeriesEpisode>,
    episodeListState: LazyListState,
    episodeRowFocusRequester: FocusRequester,
    episodeWatchFocusRequester: FocusRequester,
) {
    pendingEpisodeId.setEpisodeId(targetEpisodeId)
    pendingFocusKind.setEpisodeFocusKind(kind)
    selectEpisode(targetEpisodeId)
    coroutineScope.launch {
        val index = episodes.indexOfFirst { it.id == targetEpisodeId }
        if (index < 0) return@launch
        // Scroll only when the target row is not laid out yet, then wait a frame so it can take focus.
        if (episodeListState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            episodeListState.scrollToItem(index)
        }
        withFrameNanos { }
        when (kind) {
            SeriesEpisodeFocusKind.Row -> episodeRowFocusRequester.requestFocus()
            SeriesEpisodeFocusKind.Eye -> episodeWatchFocusRequester.requestFocus()
        }
    }
}

private fun closeSeasonContextMenu(
    contextMenuSeasonIndex: MutableState<Int?>,
    focusSeasonIndex: MutableState<Int?>,
    menuInputState: MutableState<TvContextMenuInputState>,
) {
    focusSeasonIndex.writeEpisodeIndex(contextMenuSeasonIndex.readAnchorIndex())
    contextMenuSeasonIndex.writeAnchorIndex(null)
    menuInputState.setContextMenuState(TvContextMenuInputState.Armed)
}

private fun FocusProperties.applyRightFocus(
    seasonTab: FocusRequester,
    eye: FocusRequester,
    episode: SeriesEpisode?,
    hasProgress: (SeriesEpisode) -> Boolean,
    watchedEye: FocusRequester,
    row: FocusRequester,
) {
    up = seasonTab
    right = eye
    down = if (episode != null && hasProgress(episode)) watchedEye else row
}

private fun FocusProperties.applyLeftFocus(
    seasonTab: FocusRequester,
    row: FocusRequester,
    episode: SeriesEpisode?,
    hasProgress: (SeriesEpisode) -> Boolean,
    watchedEye: FocusRequester,
    rowDown: FocusRequester,
) {
    up = seasonTab
    left = row
    down = if (episode != null && hasProgress(episode)) watchedEye else rowDown
}

private fun playResumeOrBeginning(
    onPlayEpisode: (
        SeriesEpisode,
        SeriesEpisodePlaybackStart,
        SeriesDetailsSnapshot,
    ) -> Unit,
    episode: SeriesEpisode,
    resumePositionMs: Long?,
    seasonListState: LazyListState,
    episodeListState: LazyListState,
) {
    onPlayEpisode(
        episode,
        resumePositionMs?.let(SeriesEpisodePlaybackStart::Resume)
            ?: SeriesEpisodePlaybackStart.Beginning,
        seriesDetailsSnapshot(seasonListState, episodeListState, episode.id),
    )
}

private fun playFromBeginning(
    onPlayEpisode: (
        SeriesEpisode,
        SeriesEpisodePlaybackStart,
        SeriesDetailsSnapshot,
    ) -> Unit,
    episode: SeriesEpisode,
    seasonListState: LazyListState,
    episodeListState: LazyListState,
) {
    onPlayEpisode(
        episode,
        SeriesEpisodePlaybackStart.Beginning,
        seriesDetailsSnapshot(seasonListState, episodeListState, episode.id),
    )
}

private fun toggleWatchedAndClose(
    onToggleSeasonWatched: (Int, Boolean) -> Unit,
    seasonNumber: Int,
    seasonState: WatchedState,
    contextMenuSeasonIndex: MutableState<Int?>,
    focusSeasonIndex: MutableState<Int?>,
    menuInputState: MutableState<TvContextMenuInputState>,
) {
    onToggleSeasonWatched(seasonNumber, seasonState != WatchedState.Watched)
    closeSeasonContextMenu(contextMenuSeasonIndex, focusSeasonIndex, menuInputState)
}

@Composable
private fun SeasonContextMenu(
    seasonName: String,
    seasonNumber: Int,
    watchedState: WatchedState,
    inputState: TvContextMenuInputState,
    onToggleWatched: () -> Unit,
    onDismiss: () -> Unit,
) {
    // One action flips the season's watched state, with the eye drawn closed while the season is
    // Unwatched. The season number serves as focusKey, and the stored input state is handed over
    // as the menu's initial input state.
    ForgeTvContextMenu(
        title = stringResource(R.string.cs_season_actions).uppercase(),
        subtitle = seasonName,
        focusKey = seasonNumber,
        initialInputState = inputState,
        onDismiss = onDismiss,
        actions = listOf(
            ForgeTvContextMenuAction(
                label = stringResource(
                    if (watchedState == WatchedState.Watched) R.string.cs_mark_season_unwatched
                    else R.string.cs_mark_season_watched
                ),
                onClick = onToggleWatched,
                icon = { ForgeTvEyeIcon(watchedState == WatchedState.Unwatched, watchedState.forgeTvColor()) },
            )
        ),
        subjectMaxLines = 1,
    )
}

/**
 * One season chip, labelled with its episode count, e.g. "Season 2 (8)". A season that is not
 * unwatched is tinted with its watched colour; a long press asks for the season's actions.
 */
@Composable
private fun SeasonItem(
    season: SeriesSeason,
    selected: Boolean,
    onClick: () -> Unit,
    seasonWatchedState: WatchedState,
    onLongClick: (TvContextMenuInputState) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label joins the display name and the episode count; statusColor is null for an Unwatched
    // season, and the long-click label reuses the season-actions string.
    ForgeTvCategoryChip(
        text = "${season.displayName} (${season.episodeCount})",
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        statusColor = seasonWatchedState.takeUnless { it == WatchedState.Unwatched }?.forgeTvColor(),
        longClickLabel = stringResource(R.string.cs_season_actions),
        onLongClick = onLongClick,
    )
}

/**
 * One episode of the list. A click resumes from the saved position, or starts from the beginning
 * when there is none; a watched episode never resumes. The eye toggles watched: a watched episode
 * becomes unwatched, any other becomes watched. [toggleFocusRequester] goes on the eye; focus on
 * the body reports Row, on the eye Eye.
 */
@Composable
private fun EpisodeItem(
    item: SeriesEpisode,
    selected: Boolean,
    onFocus: (SeriesEpisodeFocusKind) -> Unit,
    onPlay: (Long) -> Unit,
    watchedState: WatchedState,
    onToggleWatched: (Boolean) -> Unit,
    playbackProgress: SeriesEpisodePlaybackProgress?,
    onStartFromBeginning: () -> Unit,
    toggleFocusRequester: FocusRequester?,
    modifier: Modifier = Modifier,
) {
    val resumePosition = if (watchedState == WatchedState.Watched) {
        null
    } else {
        SeriesEpisodePlaybackProgressPolicy.resumePosition(playbackProgress)
    }
    // Body and eye get separate modifiers, so each focus callback reports its own kind. The
    // caller's modifier, with its requester and focus routes, goes on the body.
    SeriesEpisodeRow(
        episode = item,
        resumePosition = resumePosition,
        watchedState = watchedState,
        selected = selected,
        onClick = { if (resumePosition != null) onPlay(resumePosition) else onStartFromBeginning() },
        onToggleWatched = { onToggleWatched(watchedState != WatchedState.Watched) },
        modifier = modifier.onFocusChanged { if (it.isFocused) onFocus(SeriesEpisodeFocusKind.Row) },
        eyeModifier = Modifier
            .then(if (toggleFocusRequester != null) Modifier.focusRequester(toggleFocusRequester) else Modifier)
            .onFocusChanged { if (it.isFocused) onFocus(SeriesEpisodeFocusKind.Eye) },
    )
}

@Composable
private fun SeriesEpisodeRow(
    episode: SeriesEpisode,
    resumePosition: Long?,
    watchedState: WatchedState,
    selected: Boolean,
    onClick: () -> Unit,
    onToggleWatched: () -> Unit,
    modifier: Modifier = Modifier,
    eyeModifier: Modifier = Modifier
) {
    // Local focus flag of the body; it drives the 1% scale and the thicker accent border.
    val focused = remember { mutableStateOf(false) }
    // Null when there is no resume position, which drops the resume text from the meta line.
    val resumeText = resumePosition?.let { positionMs ->
        stringResource(R.string.cs_resume_short, seriesPosition(positionMs))
    }
    Row(
        // Fill the line so the episode body and the watched eye anchor to its far edges.
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            // Clickable body of the line: thumbnail and text, filling the space left of the
            // watched eye.
            modifier = modifier
                .weight(1f)
                .fillMaxHeight()
                .onFocusChanged { focused.value = it.isFocused }
                .graphicsLayer {
                    // graphicsLayer scales at draw time, so the 1% growth on focus does not change
                    // the layout of neighbouring rows.
                    val scale = if (focused.value) 1.01f else 1f
                    scaleX = scale
                    scaleY = scale
                }
                .clip(RoundedCornerShape(ForgeTvShapes.small))
                .background(
                    if (selected) ForgeTvColors.accentSoft else ForgeTvColors.surfaceRaised.copy(alpha = 0.92f)
                )
                .border(
                    width = if (focused.value) 2.dp else 1.dp,
                    color = if (focused.value) ForgeTvColors.accent else ForgeTvColors.border,
                    shape = RoundedCornerShape(ForgeTvShapes.small)
                )
                .clickable(role = Role.Button, onClick = onClick)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Episode thumbnail.
            ForgeRemoteImage(
                url = episode.thumbnailUrl,
                contentDescription = null,
                modifier = Modifier
                    .width(84.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop
            )
            Column(
                // Takes the rest of the line after the thumbnail.
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The title gets the episode number in front when there is one; e.g. 3 and "Pilot"
                // give "E3  Pilot", and without a number only the title shows.
                Text(
                    text = buildString {
                        episode.episodeNumber?.let { append("E$it  ") }
                        append(episode.title)
                    },
                    color = ForgeTvColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Null when durationMinutes gives null for the episode's seconds, and then the
                // duration is left out.
                val duration = ForgeFormats.durationMinutes(episode.durationSeconds)
                    ?.let { rememberForgeDuration()(it) }
                // Joins whichever of duration, rating and resume text exist; the line turns
                // accent-coloured when a resume position exists.
                val meta = listOfNotNull(
                    duration,
                    episode.rating?.let { "★ $it" },
                    resumeText
                ).joinToString("  ·  ")
                // Nothing is drawn when all three parts are missing.
                if (meta.isNotEmpty()) {
                    Text(
                        text = meta,
                        color = if (resumePosition != null) ForgeTvColors.accent else ForgeTvColors.textMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        // Eye button outside the clickable body; its label and closed icon follow the episode's
        // watched state.
        ForgeTvIconButton(
            // [eyeModifier] sets the eye's footprint.
            contentDescription = stringResource(
                if (watchedState == WatchedState.Watched) R.string.cs_mark_episode_unwatched else R.string.cs_mark_episode_watched
            ),
            onClick = onToggleWatched,
            modifier = eyeModifier,
            tint = watchedState.forgeTvColor()
        ) { tint ->
            ForgeTvEyeIcon(closed = watchedState == WatchedState.Unwatched, tint = tint)
        }
    }
}
