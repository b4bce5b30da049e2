/*
 * Adapts a key function that takes an index and a series item into a key lookup by index alone,
 * reading the item from items.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesItem

class SeriesItemKey(
    private val key: (Int, SeriesItem) -> Any,
    private val items: List<SeriesItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val seriesItem = items[index]
        return key(index, seriesItem)
    }
}
