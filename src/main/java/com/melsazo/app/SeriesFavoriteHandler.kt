/*
 * Turns a favourite tap on a series into a local-state write on the given scope.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import kotlinx.coroutines.CoroutineScope

private class SeriesFavoriteHandler(
    private val seriesPresenter: SeriesPresenter,
    private val seriesScreen: MutableState<SeriesScreen?>,
    private val scope: CoroutineScope,
    private val localWriteFailureSequence: MutableIntState
) : (SeriesId) -> Unit {
    override fun invoke(seriesId: SeriesId) {
        // The toggle, which gets the presenter, series id and screen state, is handed to
        // writeLocalState with the shared failure counter; this handler never sets the screen
        // itself.
        scope.writeLocalState(
            localWriteFailureSequence,
            SeriesFavoriteToggle(seriesPresenter, seriesId, seriesScreen)
        )
    }
}
