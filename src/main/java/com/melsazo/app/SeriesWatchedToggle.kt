/*
 * Sets the watched state of a whole series and publishes the resulting screens to two shared
 * Compose states. The target value comes from the captured loaded details screen, not from the
 * current state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal class SeriesWatchedToggle(
    private val loaded: SeriesDetailsScreen.Loaded,
    private val seriesPresenter: SeriesPresenter,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesScreenState: MutableState<SeriesScreen>,
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Mark as watched unless the whole series is already watched.
        val watched = loaded.seriesWatchedState != WatchedState.Watched
        // Without a loaded series list, only the details presenter changes state. Otherwise the
        // list presenter updates the series first, and the details screen is then refreshed so it
        // shows the change.
        when (seriesScreenState.value) {
            !is SeriesScreen.Loaded ->
                seriesDetailsScreenState.value = seriesDetailsPresenter.setSeriesWatched(watched)
            else -> {
                seriesScreenState.value = seriesPresenter.setSeriesWatched(loaded.details, watched)
                seriesDetailsScreenState.value = seriesDetailsPresenter.refreshUserState()
            }
        }
    }
}
