/*
 * Sets a whole season's watched flag by season number and publishes new screens into two Compose
 * state holders, routing the change by whether the series screen is Loaded.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal suspend fun setSeasonWatched(
    seriesPresenter: SeriesPresenter,
    loaded: SeriesDetailsScreen.Loaded,
    seasonNumber: Int,
    watched: Boolean,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesScreen: MutableState<SeriesScreen>,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
) {
    // When the series screen is not loaded, the details presenter applies the change itself and
    // returns the screen to show.
    if (seriesScreen.value !is SeriesScreen.Loaded) {
        val updated = seriesDetailsPresenter.setSeasonWatched(seasonNumber, watched)
        seriesDetailsScreen.value = updated
    } else {
        seriesScreen.value = seriesPresenter.setSeasonWatched(
            details = loaded.details,
            seasonNumber = seasonNumber,
            watched = watched,
        )
        // This is called after the series update returns, so the details screen is rebuilt once
        // the season change is made.
        val refreshed = seriesDetailsPresenter.refreshUserState()
        seriesDetailsScreen.value = refreshed
    }
}
