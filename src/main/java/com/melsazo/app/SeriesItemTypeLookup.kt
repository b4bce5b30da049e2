/*
 * Maps an index to a content type by passing visibleSeries[index] to contentType, which may return
 * null.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesItem

private class SeriesItemTypeLookup(
    private val contentType: (SeriesItem) -> Any?,
    private val visibleSeries: List<SeriesItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = visibleSeries[index]
        return contentType(item)
    }
}
