/*
 * Filters categories by a case-insensitive substring match on their names.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodCategory

object VodCategorySearch {
    fun filter(categories: List<VodCategory>, query: String): List<VodCategory> {
        val trimmed = query.trim()
        // A blank or whitespace-only query returns the input list unchanged.
        if (trimmed.isEmpty()) return categories
        return categories.filter { category -> category.name.contains(trimmed, ignoreCase = true) }
    }
}
