/*
 * Adapts a per-season key function to an index by looking up items[index].
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesSeason

class SeasonItemKey(
    private val key: (SeriesSeason) -> Any,
    private val items: List<SeriesSeason>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
