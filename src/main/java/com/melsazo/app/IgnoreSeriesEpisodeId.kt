package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId

/**
 * Episode handler that ignores the given episode id.
 */
internal object IgnoreSeriesEpisodeId : (SeriesEpisodeId) -> Unit {
    /**
     * This does nothing, for places that need an episode handler where a selection should have no
     * effect.
     */
    override fun invoke(id: SeriesEpisodeId) = Unit
}
