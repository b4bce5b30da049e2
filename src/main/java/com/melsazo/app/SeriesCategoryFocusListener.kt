/*
 * A focus callback for one series category entry. When the entry gains focus, it sets the focus
 * zone to Category and records this category as both the focused and the target category.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId

private class SeriesCategoryFocusListener(
    private val category: SeriesCategory,
    private val zone: MutableState<SeriesFocusZone>,
    private val focusedCategoryId: MutableState<SeriesCategoryId?>,
    private val categoryTargetId: MutableState<SeriesCategoryId?>,
    private val pendingCategoryId: MutableState<SeriesCategoryId?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Losing focus, or any other focus change, leaves every state untouched.
        if (focusState.isFocused) {
            zone.value = SeriesFocusZone.Category
            focusedCategoryId.value = category.id
            categoryTargetId.value = category.id
            // Any pending category id is dropped once this entry actually holds focus.
            pendingCategoryId.value = null
        }
    }
}
