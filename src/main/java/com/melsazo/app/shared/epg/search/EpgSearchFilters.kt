package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.catalog.live.LiveCategoryId

/**
 * Structured filters for a search.
 */
data class EpgSearchFilters(
    val time: EpgSearchTimeFilter = EpgSearchTimeFilter.ALL,
    /** Custom explicit window bounds (UTC millis). */
    val fromMillis: Long? = null,
    val toMillis: Long? = null,
    /** Restrict to one guide category; null = all. */
    val categoryId: LiveCategoryId? = null,
    /** Restrict to the user's favourites; false = all. */
    val favoritesOnly: Boolean = false,
    /** Which text fields are searched. Defaults to all. */
    val fields: Set<EpgSearchField> = EpgSearchField.entries.toSet(),
) {
    /** Whether a time window is actually in force. */
    val hasTimeConstraint: Boolean
        get() = time != EpgSearchTimeFilter.ALL || fromMillis != null || toMillis != null
}
