/*
 * Marks one series as watched or unwatched, taking the connection id from the series screen that
 * is currently loaded.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal class SetSeriesWatchedAction(
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val item: SeriesItem,
    private val seriesPresenter: SeriesPresenter,
    private val watched: Boolean,
    private val seriesScreen: MutableState<SeriesScreen?>,
) {
    suspend operator fun invoke() {
        // Nothing happens unless the screen is Loaded; a null or any other state returns at once.
        val loaded = seriesScreen.value as? SeriesScreen.Loaded ?: return
        val details =
            seriesDetailsPresenter.detailsForAction(
                connectionId = loaded.connectionId,
                item = item,
            ) ?: return
        // registerDetails runs before setSeriesWatched with the same details. Its screen is
        // replaced straight away by the one from setSeriesWatched, and that second screen is what
        // stays published.
        seriesScreen.value = seriesPresenter.registerDetails(details)
        seriesScreen.value = seriesPresenter.setSeriesWatched(
            series = details,
            watched = watched,
        )
    }
}
