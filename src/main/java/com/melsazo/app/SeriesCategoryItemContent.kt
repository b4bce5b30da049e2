/*
 * Renders one category chip in a lazy list. It looks up the category at the given index, marks the
 * chip selected when its id equals the loaded screen's selected category id, and attaches focus
 * and key handlers to it. The handlers are built from the MutableState holders and focus
 * requesters passed in. The same states therefore reach every chip's handlers, as well as the
 * series-side key handler. Each handler and the select action is wrapped in remember, so
 * recomposition reuses the same instance until one of its listed keys changes.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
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
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.presentation.series.SeriesScreen

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are not owned here: each one is passed on to one or more handlers, which
 * may read or write it outside composition.
 */
private class SeriesCategoryItemContent(
    private val items: List<SeriesCategory>,
    private val screen: SeriesScreen.Loaded,
    private val select: (SeriesCategory) -> Unit,
    private val categoryRequesterId: SeriesCategoryId?,
    private val categoryFocus: FocusRequester,
    private val lastSearchState: MutableState<String?>,
    private val visibleSeries: List<SeriesItem>,
    private val zoneState: MutableState<String?>,
    private val focusedCategoryIdState: MutableState<String?>,
    private val categoryTargetIdState: MutableState<String?>,
    private val pendingCategoryIdState: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val focusedSeriesIdState: MutableState<String?>,
    private val seriesTargetIdState: MutableState<String?>,
    private val pendingSeriesIdState: MutableState<String?>,
    private val seriesSearchFocus: FocusRequester,
    private val seriesFocus: FocusRequester,
    private val categorySearchFocus: FocusRequester
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, because items[index]
        // throws otherwise; index 2 shows the third category.
        val category = items[index]
        val isSelected = category.id.equals(screen.selectedCategoryId)
        val categoryId = category.id
        // Keyed on select and category, so a new selection callback or a different category at
        // this index gives a fresh action.
        val selectCategory = remember(select, category) {
            CategorySelectAction(select, category)
        }
        // Only the chip matching the requester id receives the category focus requester.
        val categoryModifier = Modifier.then(
            if (categoryRequesterId != null && categoryId == categoryRequesterId) {
                Modifier.focusRequester(categoryFocus)
            } else {
                Modifier
            }
        )
        // Rebuilt only when lastSearchState or visibleSeries changes; otherwise the first instance
        // under those keys is reused.
        val categoryFocusProperties = remember(lastSearchState, visibleSeries) {
            CategoryFocusProperties(
                visibleSeries = visibleSeries,
                seriesSearchFocus = seriesSearchFocus,
                seriesFocus = seriesFocus,
                categorySearchFocus = categorySearchFocus,
                lastSearchState = lastSearchState
            )
        }
        // Keying on category gives each chip a callback that carries its own category, alongside
        // the shared zone and category id states.
        val categoryFocusChanged = remember(zoneState, focusedCategoryIdState, category, categoryTargetIdState, pendingCategoryIdState) {
            CategoryFocusChanged(
                category = category,
                zoneState = zoneState,
                focusedCategoryIdState = focusedCategoryIdState,
                categoryTargetIdState = categoryTargetIdState,
                pendingCategoryIdState = pendingCategoryIdState
            )
        }
        // Although this handler sits on a category chip, it is the series key handler, built from
        // the series focus and search states rather than the category ones.
        val categoryKeyPreview = remember(coroutineScope, lastSearchState, focusedSeriesIdState, visibleSeries, seriesTargetIdState, pendingSeriesIdState) {
            SeriesKeyPreview(
                coroutineScope = coroutineScope,
                visibleSeries = visibleSeries,
                seriesSearchFocus = seriesSearchFocus,
                categorySearchFocus = categorySearchFocus,
                lastSearchState = lastSearchState,
                focusedSeriesIdState = focusedSeriesIdState,
                seriesTargetIdState = seriesTargetIdState,
                pendingSeriesIdState = pendingSeriesIdState
            )
        }

        // The optional requester is applied first, then focus properties, then the focus-change
        // callback, then the preview key handler, which sees key events before the chip handles
        // them.
        ForgeTvCategoryChip(
            label = category.name,
            selected = isSelected,
            onClick = selectCategory,
            modifier = categoryModifier
                .focusProperties(categoryFocusProperties)
                .onFocusChanged(categoryFocusChanged)
                .onPreviewKeyEvent(categoryKeyPreview)
        )
    }
}
