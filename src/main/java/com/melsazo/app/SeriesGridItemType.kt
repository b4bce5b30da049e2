/*
 * Reports a null content type for every index. The list lookup only matters because it throws on
 * an out-of-range index.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesItem

private class SeriesGridItemType(
    private val items: List<SeriesItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
