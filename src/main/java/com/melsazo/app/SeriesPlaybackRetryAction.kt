/*
 * Retries series playback and keeps the shared screen state current. Screens reported through the
 * callback are written as they arrive. The screen returned when retry finishes is written last and
 * overwrites them.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen

private class SeriesPlaybackRetryAction(
    private val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    private val seriesPlaybackScreenState: MutableState<SeriesPlaybackScreen>,
) {
    suspend fun run() {
        seriesPlaybackScreenState.value = seriesPlaybackPresenter.retry { screen ->
            seriesPlaybackScreenState.value = screen
        }
    }
}
