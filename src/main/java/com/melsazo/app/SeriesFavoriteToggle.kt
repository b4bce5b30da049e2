/*
 * Toggles a series' favorite flag and writes the new screens into two shared Compose states. The
 * path depends on whether the series list screen is loaded. If it is not, only the details
 * presenter changes. If it is, the list presenter toggles first and then both screens are re-read.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal class SeriesFavoriteToggle(
    private val seriesPresenter: SeriesPresenter,
    private val loaded: SeriesDetailsScreen.Loaded,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesScreenState: MutableState<SeriesScreen>,
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        when (seriesScreenState.value) {
            !is SeriesScreen.Loaded ->
                seriesDetailsScreenState.value = seriesDetailsPresenter.toggleFavorite()
            else -> {
                // Toggle through the series list so both screens stay in sync.
                seriesPresenter.toggleFavorite(loaded.seriesId)
                seriesScreenState.value = seriesPresenter.currentScreen()
                // This runs after the list toggle, so the refreshed details screen reflects the
                // new favorite flag.
                seriesDetailsScreenState.value = seriesDetailsPresenter.refreshUserState()
            }
        }
    }
}
