/*
 * Selects an episode through the details presenter, publishes the resulting screen to shared
 * Compose state, and returns that screen's selected episode.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

internal class EpisodeSelectAction(
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
) : (SeriesEpisodeId) -> SeriesEpisode? {
    override fun invoke(id: SeriesEpisodeId) =
        seriesDetailsPresenter.selectEpisode(id).let { screen ->
            seriesDetailsScreen.value = screen
            (screen as? SeriesDetailsScreen.Loaded)?.selectedEpisode
        }
}
