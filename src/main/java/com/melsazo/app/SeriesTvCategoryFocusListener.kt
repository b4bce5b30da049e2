/*
 * Reacts to focus changes on one category entry. On gaining focus, it switches the zone to
 * Category, records this category's id as both focused and target, and clears the pending category
 * id. Focus loss changes no state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId

private class SeriesTvCategoryFocusListener(
    private val category: SeriesCategory,
    private val zone: MutableState<SeriesTvFocusZone>,
    private val focusedCategoryId: MutableState<SeriesCategoryId?>,
    private val categoryTargetId: MutableState<SeriesCategoryId?>,
    private val pendingCategoryId: MutableState<SeriesCategoryId?>
) : Function1<FocusState, Unit> {
    override fun invoke(it: FocusState) {
        if (it.isFocused) {
            zone.value = SeriesTvFocusZone.Category
            focusedCategoryId.value = category.id
            categoryTargetId.value = category.id
            pendingCategoryId.value = null
        }
    }
}
