/*
 * Toggles whether a series is a favorite and publishes the resulting screens into two Compose
 * state holders, using the series presenter only when its screen has loaded.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal suspend fun toggleSeriesFavorite(
    seriesPresenter: SeriesPresenter,
    loaded: SeriesDetailsScreen.Loaded,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesScreen: MutableState<SeriesScreen>,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
) {
    if (seriesScreen.value !is SeriesScreen.Loaded) {
        val updated = seriesDetailsPresenter.toggleFavorite()
        seriesDetailsScreen.value = updated
    } else {
        // This toggle's result is not used, so the series screen is read back from currentScreen()
        // afterwards, and then the details screen is refreshed.
        seriesPresenter.toggleFavorite(loaded.seriesId)
        seriesScreen.value = seriesPresenter.currentScreen()
        val refreshed = seriesDetailsPresenter.refreshUserState()
        seriesDetailsScreen.value = refreshed
    }
}
