/*
 * Renders one category chip in the series screen's lazy list, looking up the category by the index
 * the lazy list passes in. It wraps a plain Modifier in four layers: an optional focus requester,
 * focus properties, a focus-change listener and a preview key listener. Each handler is a small
 * object held in `remember`, so it is reused across recompositions until one of its keys changes.
 * The final modifier goes to ForgeTvCategoryChip, together with the name, the selected flag and
 * the select callback.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.presentation.series.SeriesScreen

/**
 * The class implements the Composable `LazyItemScope.(Int) -> Unit` item-content type, so an
 * instance can serve as per-index list content; the `MutableState<*>` holders are only passed on
 * to the handler objects.
 */
class SeriesCategoryChipItem(
    private val items: List<SeriesCategory>,
    private val screen: SeriesScreen.Loaded,
    private val select: (SeriesCategory) -> Unit,
    private val categoryRequesterId: SeriesCategoryId?,
    private val categoryFocus: FocusRequester,
    private val lastSearch: MutableState<*>,
    private val visibleSeries: List<*>,
    private val zone: MutableState<*>,
    private val focusedCategoryId: MutableState<*>,
    private val categoryTargetId: MutableState<*>,
    private val pendingCategoryId: MutableState<*>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val focusedSeriesId: MutableState<*>,
    private val seriesTargetId: MutableState<*>,
    private val pendingSeriesId: MutableState<*>,
    private val seriesSearchFocus: FocusRequester,
    private val seriesFocus: FocusRequester,
    private val categorySearchFocus: FocusRequester,
) : @androidx.compose.runtime.Composable androidx.compose.foundation.lazy.LazyItemScope.(@kotlin.ParameterName(name = "index") Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        p1: androidx.compose.foundation.lazy.LazyItemScope,
        p2: Int,
    ) {
        // p2 is the item index, and it must lie within items or the lookup throws.
        val category = items[p2]
        val name = category.name
        // Only the chip whose id equals the screen's selectedCategoryId is drawn as selected.
        val selected = category.id == screen.selectedCategoryId
        val function = remember(select, category) { SeriesCategorySelect(select, category) }
        // At most the chip matching categoryRequesterId gets categoryFocus attached; a null
        // categoryRequesterId leaves every chip with a plain Modifier.
        val modifier = Modifier.then(if (categoryRequesterId != null && category.id == categoryRequesterId) Modifier.focusRequester(
            categoryFocus
        ) else Modifier)
        // The keys are only lastSearch and visibleSeries, so the cached handler keeps the focus
        // requesters it was built with until one of those two changes.
        val function1 = remember(lastSearch, visibleSeries) {
            SeriesCategoryFocusProperties(
                visibleSeries,
                seriesSearchFocus,
                seriesFocus,
                categorySearchFocus,
                lastSearch
            )
        }
        val modifier1 = modifier.focusProperties(function1)
        // Because category is a key, a chip whose index now points at a different category gets a
        // fresh focus-change handler.
        val function2 = remember(zone, focusedCategoryId, category, categoryTargetId, pendingCategoryId) {
            SeriesCategoryFocusChanged(category, zone, focusedCategoryId, categoryTargetId, pendingCategoryId)
        }
        val modifier2 = modifier1.onFocusChanged(function2)
        val function3 = remember(scope, lastSearch, focusedSeriesId, visibleSeries, seriesTargetId, pendingSeriesId) {
            SeriesCategoryPreviewKey(
                scope,
                visibleSeries,
                seriesSearchFocus,
                categorySearchFocus,
                lastSearch,
                focusedSeriesId,
                seriesTargetId,
                pendingSeriesId
            )
        }
        // onPreviewKeyEvent sees key events before the chip's own key handling, and returning true
        // there consumes the event.
        val modifier3 = modifier2.onPreviewKeyEvent(function3)
        ForgeTvCategoryChip(
            name,
            selected,
            function,
            modifier3
        )
    }
}
