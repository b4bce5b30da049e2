/*
 * Retries series playback and publishes the resulting screen into a Compose state holder.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen

internal class RetrySeriesPlayback(
    private val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    private val seriesPlaybackScreen: MutableState<SeriesPlaybackScreen?>,
) {
    suspend fun run() {
        // The callback can update the screen while retry is suspended; retry's return value is
        // assigned last and replaces it.
        seriesPlaybackScreen.value = seriesPlaybackPresenter.retry {
            seriesPlaybackScreen.value = it
        }
    }
}
