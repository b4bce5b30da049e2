/*
 * Counts from one catalog load, with a toString that uses short labels for categories, channels
 * and skipped entries.
 */
package com.melsazo.app.shared.catalog.live

data class CatalogLoadSummary(
    val categoryCount: Int,
    val channelCount: Int,
    val skippedEntries: Int,
) { override fun toString(): String = "CatalogLoadSummary(categories=$categoryCount, channels=$channelCount, skipped=$skippedEntries)" }
