/*
 * Turns a per-season contentType function into an index-based one by reading seasons at each
 * index.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesSeason

private class SeasonListContentType(
    private val contentType: (SeriesSeason) -> Any?,
    private val seasons: List<SeriesSeason>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(seasons[index])
}
