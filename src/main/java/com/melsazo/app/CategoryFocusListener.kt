/*
 * Focus callback for a category row that copies its focus into shared Compose state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow

internal class CategoryFocusListener(
    private val category: LiveCategoryRow,
    private val categoryResultsFocused: MutableState<Boolean>,
    private val focusedCategoryId: MutableState<LiveCategoryId>,
    private val categoryFocusTargetId: MutableState<LiveCategoryId>
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        categoryResultsFocused.value = it.isFocused
        // Ids change only on gaining focus, so after focus leaves they still name the last focused
        // category.
        if (it.isFocused) {
            focusedCategoryId.value = category.id
            categoryFocusTargetId.value = category.id
        }
    }
}
