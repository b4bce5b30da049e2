/*
 * Supplies a content type for every index of the series list, and always returns null.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesItem

class SeriesItemContentType(
    private val items: List<SeriesItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val seriesItem = items[index]
        return null
    }
}
