/*
 * Adapts a per-row content-type function into a lookup by index over a fixed list of category
 * rows.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveCategoryRow

private class LiveCategoryItemsContentType(
    private val contentType: (LiveCategoryRow) -> Any?,
    private val items: List<LiveCategoryRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
