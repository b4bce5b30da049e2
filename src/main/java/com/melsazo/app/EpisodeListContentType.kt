/*
 * Turns a per-episode contentType function into an index-based one by reading episodes at each
 * index.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesEpisode

private class EpisodeListContentType(
    private val contentType: (SeriesEpisode) -> Any?,
    private val episodes: List<SeriesEpisode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(episodes[index])
}
