package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesCategory

/** Pure series-category filtering. No views/player dependencies. */
object SeriesCategorySearch {
    /**
     * Case-insensitive substring match over category names. A blank query returns all categories.
     */
    fun filter(categories: List<SeriesCategory>, query: String): List<SeriesCategory> {
        // Surrounding whitespace is ignored, so " news " still matches "World News", but inner
        // spaces must match exactly.
        val q = query.trim()
        if (q.isEmpty()) return categories
        return categories.filter { it.name.contains(q, ignoreCase = true) }
    }
}
