/*
 * Connects the parental change stream to a ParentalChangesCollector built from the same screen
 * states, presenters and retained-content holders. collectChanges suspends the caller's coroutine
 * until the flow completes or that coroutine is cancelled.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen

internal class ParentalChangesRefresh(
    private val parental: ParentalCatalogAccess,
    private val moviesScreenState: MutableState<MoviesScreen>,
    private val moviesPresenter: MoviesPresenter,
    private val moviesRetainedState: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>,
    private val seriesScreenState: MutableState<SeriesScreen>,
    private val seriesPresenter: SeriesPresenter,
    private val seriesRetainedState: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>,
) {
    /**
     * A single collector serves the whole collection. It keeps nothing between emissions, so each
     * signal is judged only from the screen values current at that moment.
     */
    suspend fun collectChanges() {
        // Emissions are handled one at a time. The next signal is not processed until emit
        // returns, including any presenter refresh.
        parental.changes.collect(
            collector = ParentalChangesCollector(
                parental = parental,
                moviesScreenState = moviesScreenState,
                moviesPresenter = moviesPresenter,
                moviesRetainedState = moviesRetainedState,
                seriesScreenState = seriesScreenState,
                seriesPresenter = seriesPresenter,
                seriesRetainedState = seriesRetainedState,
            ),
        )
    }
}
