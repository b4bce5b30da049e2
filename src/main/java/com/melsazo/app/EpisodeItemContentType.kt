/*
 * Adapts a per-episode content-type function to an index by looking up items[index] first.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesEpisode

class EpisodeItemContentType(
    private val contentType: (SeriesEpisode) -> Any?,
    private val items: List<SeriesEpisode>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
