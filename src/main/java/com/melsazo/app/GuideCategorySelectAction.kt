/*
 * Click action that passes the stored category's id to select on each invocation.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryEntry

internal class GuideCategorySelectAction(
    private val select: (LiveCategoryId) -> Unit,
    private val category: GuideCategoryEntry,
) : () -> Unit {
    override fun invoke() {
        select(category.id)
    }
}
