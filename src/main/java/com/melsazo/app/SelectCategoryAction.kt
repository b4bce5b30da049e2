/*
 * Binds one category row to the select callback, passing only the row's id, not the whole row.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow

internal data class SelectCategoryAction(
    private val selectCategory: (LiveCategoryId) -> Unit,
    private val category: LiveCategoryRow,
) : () -> Unit {
    override fun invoke() {
        selectCategory(category.id)
    }
}
