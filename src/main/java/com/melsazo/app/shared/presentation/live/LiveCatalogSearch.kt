/*
 * Filters category and channel rows by a case-insensitive match anywhere in their names, and
 * decides whether the channel query survives a category switch.
 */
package com.melsazo.app.shared.presentation.live

import com.melsazo.app.shared.catalog.live.LiveCategoryId

object LiveCatalogSearch {
    fun categories(rows: List<LiveCategoryRow>, query: String): List<LiveCategoryRow> =
        filter(rows, query) { it.name }

    fun channels(rows: List<LiveChannelRow>, query: String): List<LiveChannelRow> =
        filter(rows, query) { it.name }

    /**
     * Keeps the query on a first selection or a reselection; moving from one category to another
     * clears it.
     */
    fun channelQueryAfterCategoryChange(
        previousCategoryId: LiveCategoryId?,
        nextCategoryId: LiveCategoryId,
        currentQuery: String,
    ): String = if (previousCategoryId == null || previousCategoryId == nextCategoryId) currentQuery else ""

    private fun <T> filter(
        rows: List<T>,
        query: String,
        name: (T) -> String,
    ): List<T> {
        // A query of only spaces trims to empty and returns every row unchanged.
        val trimmed = query.trim()
        return if (trimmed.isEmpty()) rows else rows.filter { name(it).contains(trimmed, ignoreCase = true) }
    }
}
