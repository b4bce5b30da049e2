/*
 * Adapts a per-episode key function to an index by looking up items[index].
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesEpisode

class EpisodeItemKey(
    private val key: (SeriesEpisode) -> Any,
    private val items: List<SeriesEpisode>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
