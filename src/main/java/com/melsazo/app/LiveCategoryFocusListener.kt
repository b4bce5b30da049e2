/*
 * Mirrors a category row's focus into shared state: whether the category results have focus, and
 * which category was last focused and should be the target for focus again.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow

internal data class LiveCategoryFocusListener(
    private val category: LiveCategoryRow,
    private val categoryResultsFocused: MutableState<Boolean>,
    private val focusedCategoryId: MutableState<LiveCategoryId?>,
    private val categoryFocusTargetId: MutableState<LiveCategoryId?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Written on every focus change, so moving focus away sets it back to false.
        categoryResultsFocused.value = focusState.isFocused
        // Both ids change only on gain, so after focus leaves they still hold this row's id.
        if (focusState.isFocused) {
            focusedCategoryId.value = category.id
            categoryFocusTargetId.value = category.id
        }
    }
}
