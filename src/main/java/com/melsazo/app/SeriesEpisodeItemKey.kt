package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesEpisode

// Content type for each episode item; none is used, the lookup only checks the index.
class SeriesEpisodeItemKey(
    private val items: List<SeriesEpisode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException for an index outside items.
        items[index]
        return null
    }
}
