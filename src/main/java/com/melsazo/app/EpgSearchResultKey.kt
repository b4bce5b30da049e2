/*
 * Adapts a key function taking index and item into a per-index key lookup over items.
 */
package com.melsazo.app

import com.melsazo.app.shared.epg.search.EpgSearchResultItem

/** Item key for the results list. */
internal class EpgSearchResultKey(
    private val key: (index: Int, item: EpgSearchResultItem) -> Any,
    private val items: List<EpgSearchResultItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
