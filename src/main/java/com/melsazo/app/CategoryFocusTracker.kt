/*
 * Focus-change callback for one category item: when it gains focus, it sets the focus zone to
 * Category and records this category's id as both the focused and the focus-target id.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId

private class CategoryFocusTracker(
    private val category: VodCategory,
    private val focusZone: MutableState<MoviesFocusZone>,
    private val focusedCategoryId: MutableState<VodCategoryId?>,
    private val categoryFocusTargetId: MutableState<VodCategoryId?>,
    private val pendingCategoryFocusId: MutableState<VodCategoryId?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Events without isFocused leave all four states untouched.
        if (focusState.isFocused) {
            focusZone.value = MoviesFocusZone.Category
            focusedCategoryId.value = category.id
            categoryFocusTargetId.value = category.id
            // Focus has arrived, so no category focus request is left pending.
            pendingCategoryFocusId.value = null
        }
    }
}
