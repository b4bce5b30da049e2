/*
 * Turns an index into a lazy-list item key by taking that category from visibleCategories and
 * passing it to categoryKey.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesCategory

private class CategoryItemKeyLookup(
    private val categoryKey: (SeriesCategory) -> Any,
    private val visibleCategories: List<SeriesCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val category = visibleCategories[index]
        return categoryKey(category)
    }
}
