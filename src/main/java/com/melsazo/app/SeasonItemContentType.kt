/*
 * Adapts a per-season content-type function to an index by looking up items[index] first.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesSeason

class SeasonItemContentType(
    private val contentType: (SeriesSeason) -> Any?,
    private val items: List<SeriesSeason>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
