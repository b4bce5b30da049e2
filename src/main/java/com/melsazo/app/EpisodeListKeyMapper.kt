/*
 * Maps a list index to the key of the episode at that index.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesEpisode

private class EpisodeListKeyMapper(
    private val key: (SeriesEpisode) -> Any,
    private val episodes: List<SeriesEpisode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(episodes[index])
}
