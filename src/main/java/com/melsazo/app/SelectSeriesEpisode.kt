/*
 * Selects an episode through the details presenter, publishes the new screen to Compose state, and
 * returns the chosen episode as a nullable result.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

/** Updates the series details screen when an episode is selected and returns the selected episode. */
internal class SelectSeriesEpisode(
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen>,
) : (SeriesEpisodeId) -> SeriesEpisode? {
    override fun invoke(episodeId: SeriesEpisodeId): SeriesEpisode? {
        val screen = seriesDetailsPresenter.selectEpisode(episodeId)
        seriesDetailsScreenState.value = screen
        // Returns null unless the screen is Loaded, and the state has already been updated by
        // then.
        return (screen as? SeriesDetailsScreen.Loaded)?.selectedEpisode
    }
}
