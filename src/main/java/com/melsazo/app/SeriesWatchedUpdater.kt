/*
 * Sets a series' watched flag from its details, using the connection of the currently loaded
 * series screen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

private class SeriesWatchedUpdater(
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val item: SeriesItem,
    private val seriesPresenter: SeriesPresenter,
    private val watched: Boolean,
    private val seriesScreen: MutableState<SeriesScreen?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A null or not-yet-loaded screen ends the action with nothing changed.
        val loaded = seriesScreen.value as? SeriesScreen.Loaded ?: return
        val details = seriesDetailsPresenter.detailsForAction(loaded.connectionId, item) ?: return
        seriesScreen.value = seriesPresenter.registerDetails(details)
        // Registration comes first; its screen value is then replaced by the watched result.
        seriesScreen.value = seriesPresenter.setSeriesWatched(details, watched)
    }
}
