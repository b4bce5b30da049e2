/*
 * Sends the category's id to onCategoryFocused on each focus change where the row is focused;
 * unfocus calls nothing.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusState

internal class CatalogIndexFocusHandler(
    private val onCategoryFocused: (String) -> Unit,
    private val category: ForgeCatalogCategory,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        if (it.isFocused) onCategoryFocused(category.id)
    }
}
