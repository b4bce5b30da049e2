/*
 * Turns a key function that takes an index and an item into an index-only one by looking up the
 * series at that index.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesItem

private class SeriesIndexedKey(
    private val key: (Int, Any) -> Any?,
    private val items: List<SeriesItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
