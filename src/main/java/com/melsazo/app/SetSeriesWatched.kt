/*
 * Flips the watched state of an entire series and stores the resulting screens in two Compose
 * state holders, using the series presenter only when its screen has loaded.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal suspend fun setSeriesWatched(
    seriesPresenter: SeriesPresenter,
    loaded: SeriesDetailsScreen.Loaded,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesScreen: MutableState<SeriesScreen>,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
) {
    // Any seriesWatchedState other than Watched yields true, so the series gets marked watched;
    // only a series already Watched gets marked unwatched.
    val watched = loaded.seriesWatchedState != WatchedState.Watched
    if (seriesScreen.value !is SeriesScreen.Loaded) {
        val updated = seriesDetailsPresenter.setSeriesWatched(watched)
        seriesDetailsScreen.value = updated
    } else {
        seriesScreen.value = seriesPresenter.setSeriesWatched(loaded.details, watched)
        val refreshed = seriesDetailsPresenter.refreshUserState()
        seriesDetailsScreen.value = refreshed
    }
}
