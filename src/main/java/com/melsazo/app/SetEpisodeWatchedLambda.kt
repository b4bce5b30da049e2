/*
 * Suspend action that records an episode watched flag and stores the resulting screens. If the
 * series list screen is not Loaded, only the details presenter records the change, and its
 * returned screen replaces the details state. Otherwise the series presenter records it under the
 * seriesId of the captured Loaded details. Its result becomes the series screen, and the details
 * presenter's refreshed screen then replaces the details state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal class SetEpisodeWatchedLambda(
    private val seriesPresenter: SeriesPresenter,
    private val loaded: SeriesDetailsScreen.Loaded,
    private val episodeId: SeriesEpisodeId,
    private val watched: Boolean,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesScreenState: MutableState<SeriesScreen>,
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Returning early leaves the series screen state untouched when it is not loaded.
        if (seriesScreenState.value !is SeriesScreen.Loaded) {
            seriesDetailsScreenState.value = seriesDetailsPresenter.setEpisodeWatched(episodeId, watched)
            return
        }
        seriesScreenState.value =
            seriesPresenter.setEpisodeWatched(loaded.seriesId, episodeId, watched)
        // Runs after the series presenter call, so the refresh reads user state after that write.
        seriesDetailsScreenState.value = seriesDetailsPresenter.refreshUserState()
    }
}
