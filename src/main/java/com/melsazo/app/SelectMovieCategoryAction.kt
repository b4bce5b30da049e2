/*
 * Click action bound to one category: invoking it passes that category's id to the select
 * callback.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId

private class SelectMovieCategoryAction(
    private val select: (VodCategoryId) -> Unit,
    private val category: VodCategory,
) : () -> Unit {
    override fun invoke() = select(category.id)
}
