package com.melsazo.app

import com.melsazo.app.shared.epg.search.EpgSearchResultItem

/** Stable (absent) content type for the result items. */
internal class EpgSearchResultContentType(
    private val items: List<EpgSearchResultItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index; every item shares the null type.
        items[index]
        return null
    }
}
