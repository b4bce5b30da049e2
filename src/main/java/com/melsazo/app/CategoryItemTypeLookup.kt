/*
 * Turns an index into a content type by taking that category from visibleCategories and passing it
 * to contentType, which may return null.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesCategory

private class CategoryItemTypeLookup(
    private val contentType: (SeriesCategory) -> Any?,
    private val visibleCategories: List<SeriesCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val category = visibleCategories[index]
        return contentType(category)
    }
}
