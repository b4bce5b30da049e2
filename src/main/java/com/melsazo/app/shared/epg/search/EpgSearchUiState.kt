/*
 * Models the search screen as one of four states: idle, searching, a page of results with paging
 * and total-count details, or unavailable for a given reason.
 */
package com.melsazo.app.shared.epg.search

/**
 * Shared search UI state.
 */
sealed interface EpgSearchUiState {
    data object Idle : EpgSearchUiState
    data object Searching : EpgSearchUiState
    data class Results(
        val query: String,
        val filters: EpgSearchFilters,
        val items: List<EpgSearchResultItem>,
        val hasMore: Boolean,
        val total: Int?,
        val totalIsCapped: Boolean,
        val loadingMore: Boolean = false,
        val storedFromMillis: Long? = null,
        val storedToMillis: Long? = null
    ) : EpgSearchUiState {
        /**
         * Reports only the item count and paging flags, so the query, filters and result contents
         * stay out of the string form.
         */
        override fun toString(): String =
            "EpgSearchUiState.Results(items=${items.size}, hasMore=$hasMore, loadingMore=$loadingMore)"
    }
    data class Unavailable(val reason: EpgSearchUnavailable) : EpgSearchUiState
}
