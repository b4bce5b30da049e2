/*
 * Sets one episode's watched flag and writes the resulting screens into two Compose state holders,
 * picking the presenter that applies the change by whether the series screen has loaded.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal suspend fun setEpisodeWatched(
    seriesPresenter: SeriesPresenter,
    loaded: SeriesDetailsScreen.Loaded,
    episodeId: SeriesEpisodeId,
    watched: Boolean,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesScreen: MutableState<SeriesScreen>,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
) {
    // Without a loaded series screen, only the details presenter changes the flag, and its
    // returned screen replaces the details state.
    if (seriesScreen.value !is SeriesScreen.Loaded) {
        val updated = seriesDetailsPresenter.setEpisodeWatched(episodeId, watched)
        seriesDetailsScreen.value = updated
    } else {
        seriesScreen.value = seriesPresenter.setEpisodeWatched(loaded.seriesId, episodeId, watched)
        // This runs only after the series presenter's update returns, so the details screen is
        // rebuilt after the change.
        val refreshed = seriesDetailsPresenter.refreshUserState()
        seriesDetailsScreen.value = refreshed
    }
}
