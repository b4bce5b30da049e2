package com.melsazo.app.shared.epg.search

/**
 * The search engine's result: either a page of items or an unavailable state with its reason.
 */
sealed interface EpgSearchOutcome {
    /**
     * @param storedFromMillis/[storedToMillis] the stored guide range actually searched.
     */
    class Page(
        val items: List<EpgSearchResultItem>,
        val hasMore: Boolean,
        val total: Int?,
        val totalIsCapped: Boolean,
        val stamp: EpgSearchStamp,
        val storedFromMillis: Long?,
        val storedToMillis: Long?,
    ) : EpgSearchOutcome {
        /** Prints only the item count, not the items themselves. */
        override fun toString(): String = "EpgSearchOutcome.Page(items=${items.size}, hasMore=$hasMore)"
    }

    /** The search could not be run; [reason] tells why. */
    data class Unavailable(val reason: EpgSearchUnavailable) : EpgSearchOutcome
}
