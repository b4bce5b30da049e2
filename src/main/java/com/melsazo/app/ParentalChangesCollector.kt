/*
 * Reacts to each parental-control signal by taking down movie and series screens that their
 * presenters can no longer show. The emitted Unit carries no data, so the current session is read
 * from parental.control.changes instead. Each screen is handled the same way: a Loaded screen that
 * is not mid-load and fails canPresent has its retained content cleared and is switched to
 * Loading. When the session's connection id matches the screen's, the presenter's refreshed
 * parental projection then replaces it.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen

import kotlinx.coroutines.flow.FlowCollector

internal class ParentalChangesCollector(
    private val parental: ParentalCatalogAccess,
    private val moviesScreenState: MutableState<MoviesScreen>,
    private val moviesPresenter: MoviesPresenter,
    private val moviesRetainedState: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>,
    private val seriesScreenState: MutableState<SeriesScreen>,
    private val seriesPresenter: SeriesPresenter,
    private val seriesRetainedState: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // While unlocked, every catalog item may stay visible.
        if (parental.control.changes.value.unlocked) {
            return
        }
        moviesScreenState.value.let { currentMoviesScreen ->
            if (currentMoviesScreen is MoviesScreen.Loaded) {
                // A screen that is still loading its list is left alone, and nothing changes
                // unless canPresent returns false.
                if (!currentMoviesScreen.loadingMovies && !moviesPresenter.canPresent(currentMoviesScreen)) {
                    // Clearing retained content before the switch to Loading means nothing from
                    // the rejected screen is kept for reuse.
                    moviesRetainedState.value = null
                    moviesScreenState.value =
                        MoviesScreen.Loading(connectionName = currentMoviesScreen.connectionName)
                    // Only reload when the session still belongs to the shown connection.
                    val session = parental.control.changes.value
                    // On a mismatch the screen stays in Loading, holding only the connection name,
                    // and no refresh starts here.
                    if (session.connectionId == currentMoviesScreen.connectionId) {
                        moviesScreenState.value = moviesPresenter.refreshParentalProjection()
                    }
                }
            }
        }
        seriesScreenState.value.let { currentSeriesScreen ->
            if (currentSeriesScreen is SeriesScreen.Loaded) {
                if (!currentSeriesScreen.loadingSeries && !seriesPresenter.canPresent(currentSeriesScreen)) {
                    seriesRetainedState.value = null
                    seriesScreenState.value =
                        SeriesScreen.Loading(connectionName = currentSeriesScreen.connectionName)
                    // The session is read again rather than reused, so it reflects anything that
                    // changed while movies were refreshed.
                    val session = parental.control.changes.value
                    if (session.connectionId == currentSeriesScreen.connectionId) {
                        seriesScreenState.value = seriesPresenter.refreshParentalProjection()
                    }
                }
            }
        }
    }
}
