/*
 * Models the live guide screen as either Idle or Loaded. Loaded holds one page of channel rows for
 * a category, with previous and next page flags. It also holds two time windows, a query one and a
 * visible one, plus flags for moving earlier or later in time.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId

sealed interface LiveGuideUiState {
    data object Idle : LiveGuideUiState

    data class Loaded(
        val categoryId: LiveCategoryId,
        val pageStart: Int,
        val totalChannels: Int,
        val hasPreviousPage: Boolean,
        val hasNextPage: Boolean,
        val queryWindowStartMillis: Long,
        val queryWindowEndMillis: Long,
        val visibleWindowStartMillis: Long,
        val visibleWindowEndMillis: Long,
        val hasEarlierTime: Boolean,
        val hasLaterTime: Boolean,
        val rows: List<LiveGuideRow>,
        val isLoading: Boolean = false,
        val isTruncated: Boolean = false,
        val error: String? = null,
    ) : LiveGuideUiState {
        /**
         * Logs counts and flags only, and reduces the error text to whether one exists.
         */
        override fun toString(): String =
            "LiveGuide.Loaded(" +
                "pageStart=$pageStart," +
                "total=$totalChannels," +
                "rows=${rows.size}," +
                "truncated=$isTruncated," +
                "loading=$isLoading," +
                "error=${error != null}" +
                ")"
    }
}
