/*
 * No-argument callback that passes its category's id to selectCategory, usable wherever a plain ()
 * -> Unit is expected.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow

internal class SelectCategoryAction(
    private val selectCategory: (LiveCategoryId) -> Unit,
    private val category: LiveCategoryRow
) : () -> Unit {
    override fun invoke() {
        selectCategory(category.id)
    }
}
