/*
 * Builds one row of a lazily laid-out category list: the category at the given index becomes a
 * TvButton labelled with its name. Focus changes, preview key events and clicks each go to a
 * separate handler object. Every row hands these handlers the same MutableState holders: the focus
 * zone, the focused, target and pending category ids, and the series target and pending ids. So
 * all rows read and write shared state. Only the row whose id equals categoryRequesterId attaches
 * categoryFocus, which lets the caller move focus straight to that row.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesItem
import kotlinx.coroutines.CoroutineScope

private class CategoryItemContent(
    private val visibleCategories: List<SeriesCategory>,
    private val categoryRequesterId: String?,
    private val categoryFocus: FocusRequester,
    private val categoryFocusZone: MutableState<SeriesBrowserFocusZone?>,
    private val focusedCategoryId: MutableState<SeriesCategoryId?>,
    private val categoryTargetId: MutableState<SeriesCategoryId?>,
    private val pendingCategoryId: MutableState<SeriesCategoryId?>,
    private val visibleSeries: List<SeriesItem>,
    private val seriesTargetId: MutableState<ProviderContentId?>,
    private val pendingSeriesFocusId: MutableState<ProviderContentId?>,
    private val scope: CoroutineScope,
    private val onSelectCategory: (SeriesCategoryId) -> Unit,
    private val seriesSearchFocus: FocusRequester,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside visibleCategories, so the caller's
        // item count must come from this same list.
        val category = visibleCategories[index]
        val categoryLabel = category.name
        TvButton(
            text = categoryLabel,
            modifier = Modifier
                .then(
                    if (categoryRequesterId == category.id.value) {
                        Modifier.focusRequester(categoryFocus)
                    } else {
                        // The empty Modifier leaves the chain unchanged for every other row.
                        Modifier
                    },
                )
                .onFocusChanged(
                    CategoryFocusChangeHandler(
                        category = category,
                        zone = categoryFocusZone,
                        focusedCategoryId = focusedCategoryId,
                        categoryTargetId = categoryTargetId,
                        pendingCategoryId = pendingCategoryId,
                    ),
                )
                .onPreviewKeyEvent(
                    SeriesFocusHandler(
                        visibleSeries = visibleSeries,
                        scope = scope,
                        seriesTargetId = seriesTargetId,
                        pendingSeriesId = pendingSeriesFocusId,
                        seriesSearchFocus = seriesSearchFocus,
                    ),
                ),
            onClick = CategorySelectAction(
                onSelectCategory = onSelectCategory,
                category = category,
            ),
        )
    }
}
