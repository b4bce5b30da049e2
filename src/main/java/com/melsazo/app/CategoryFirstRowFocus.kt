/*
 * Sets focus links for a category result row, blocking horizontal moves and pointing the first row
 * up at the category list.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class CategoryFirstRowFocus(
    private val index: Int,
    private val categoryFocus: FocusRequester
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.left = FocusRequester.Cancel
        focusProperties.right = FocusRequester.Cancel
        if (index == 0) {
            focusProperties.up = categoryFocus
        }
    }
}
