/*
 * Maps a list index to the key of the season at that index.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesSeason

private class SeasonListKeyMapper(
    private val key: (SeriesSeason) -> Any,
    private val seasons: List<SeriesSeason>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(seasons[index])
}
