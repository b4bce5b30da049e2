/*
 * Renders one poster card in the series lazy grid for the item at the given index. It reads the
 * item's user state and watched state from the loaded screen, derives a badge state from them and
 * builds a modifier chain with an optional focus requester, a focus-change listener and a preview
 * key listener. Click and context handlers are remembered objects too, and everything goes to
 * ForgeTvPosterCard with the fixed label "Series actions".
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesScreen

class SeriesPosterItem(
    private val items: List<SeriesItem>,
    private val screen: SeriesScreen.Loaded,
    private val seriesRequesterId: SeriesId?,
    private val seriesFocus: FocusRequester,
    private val zone: MutableState<*>,
    private val focusedSeriesId: MutableState<*>,
    private val focusedSeriesIndex: MutableState<*>,
    private val seriesTargetId: MutableState<*>,
    private val pendingSeriesId: MutableState<*>,
    private val columns: Int,
    private val focusedCategoryId: MutableState<*>,
    private val visibleCategories: List<*>,
    private val categoryTargetId: MutableState<*>,
    private val pendingCategoryId: MutableState<*>,
    private val openDetails: (SeriesItem, Int) -> Unit,
    private val categoryList: androidx.compose.foundation.lazy.LazyListState,
    private val seriesGrid: LazyGridState,
    private val contextInputState: MutableState<*>,
    private val contextSeries: MutableState<*>,
) : @androidx.compose.runtime.Composable androidx.compose.foundation.lazy.grid.LazyGridItemScope.(@kotlin.ParameterName(
    name = "index"
) Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        p1: androidx.compose.foundation.lazy.grid.LazyGridItemScope,
        p2: Int,
    ) {
        val seriesItem = items[p2]
        val name = seriesItem.name
        val coverUrl = seriesItem.coverUrl
        val year = seriesItem.year
        val rating = seriesItem.rating
        // A series with no entry in seriesUserStates yields null here, and the nullable cast lets
        // that null pass on to the badge state.
        val state = screen.seriesUserStates[seriesItem.id] as SeriesUserState?
        val watched = screen.seriesWatchedStates[seriesItem.id] as WatchedState?
        val state2 = if (watched == null) WatchedState.Unwatched else watched
        val seriesPosterBadgeState = seriesPosterBadgeState(
            state,
            state2,
        )
        // Only the poster whose id equals seriesRequesterId takes seriesFocus; a null
        // seriesRequesterId attaches it to none.
        val modifier = Modifier.then(if (seriesRequesterId != null && seriesItem.id == seriesRequesterId) Modifier.focusRequester(
            seriesFocus
        ) else Modifier)
        // p2 is a key because the handler records the index as well as the item; if the same item
        // moves from index 3 to 4, it gets a new handler.
        val focusChanged = remember(
            zone,
            focusedSeriesId,
            seriesItem,
            focusedSeriesIndex,
            p2,
            seriesTargetId,
            pendingSeriesId,
        ) {
            SeriesItemFocusChanged(
                seriesItem,
                p2,
                zone,
                focusedSeriesId,
                focusedSeriesIndex,
                seriesTargetId,
                pendingSeriesId,
            )
        }
        val modifier1 = modifier.onFocusChanged(focusChanged)
        // screen is a key, so any new Loaded instance rebuilds the key handler, even when index
        // and columns are unchanged.
        val previewKey = remember(
            p2,
            columns,
            focusedCategoryId,
            screen,
            visibleCategories,
            categoryTargetId,
            pendingCategoryId,
        ) {
            SeriesItemPreviewKey(
                p2,
                columns,
                screen,
                visibleCategories,
                focusedCategoryId,
                categoryTargetId,
                pendingCategoryId,
            )
        }
        val modifier2 = modifier1.onPreviewKeyEvent(previewKey)
        // The grid and list states are passed into the click handler and are keys too, so
        // replacing either of them rebuilds it.
        val onClick = remember(openDetails, seriesItem, screen, categoryList, seriesGrid) {
            SeriesItemOpenClick(
                openDetails,
                seriesItem,
                screen,
                categoryList,
                seriesGrid,
            )
        }
        val onContext = remember(contextInputState, contextSeries, seriesItem) {
            SeriesItemContextInput(seriesItem, contextInputState, contextSeries)
        }
        // "Series actions" sits in the positional slot between onClick and onContext.
        ForgeTvPosterCard(
            name, coverUrl, year, rating, seriesPosterBadgeState, onClick, "Series actions", onContext, modifier2
        )
    }
}
