/*
 * Suspend action that does for a whole season what SetEpisodeWatchedLambda does for one episode.
 * When the series list screen is not Loaded, the details presenter marks the season and its
 * returned screen is stored. Otherwise the series presenter marks the season using the captured
 * loaded.details, and the details presenter's refreshed screen then replaces the details state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal class SetSeasonWatchedLambda(
    private val seriesPresenter: SeriesPresenter,
    private val loaded: SeriesDetailsScreen.Loaded,
    private val seasonNumber: Int,
    private val watched: Boolean,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesScreenState: MutableState<SeriesScreen>,
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        if (seriesScreenState.value !is SeriesScreen.Loaded) {
            seriesDetailsScreenState.value = seriesDetailsPresenter.setSeasonWatched(seasonNumber, watched)
            return
        }
        seriesScreenState.value =
            seriesPresenter.setSeasonWatched(loaded.details, seasonNumber, watched)
        seriesDetailsScreenState.value = seriesDetailsPresenter.refreshUserState()
    }
}
