/*
 * SeriesFavoriteToggleHandler turns a series-id callback into a local-state write. Each call wraps
 * a ToggleSeriesFavoriteAction for that id and hands its invoke to writeLocalState, along with the
 * shared scope and failure counter.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import kotlinx.coroutines.CoroutineScope

internal class SeriesFavoriteToggleHandler(
    private val presenter: SeriesPresenter,
    private val seriesScreen: MutableState<SeriesScreen?>,
    private val scope: CoroutineScope,
    private val localWriteFailureSequence: MutableIntState,
) : (SeriesId) -> Unit {
    /**
     * A new action is built on every call, so each toggle captures its own seriesId while sharing
     * the presenter and seriesScreen. How the action is launched and how failures are counted is
     * left to writeLocalState.
     */
    override fun invoke(seriesId: SeriesId) {
        writeLocalState(
            scope = scope,
            localWriteFailureSequence = localWriteFailureSequence,
            action =
                ToggleSeriesFavoriteAction(
                    presenter = presenter,
                    seriesId = seriesId,
                    seriesScreen = seriesScreen,
                )::invoke,
        )
    }
}
