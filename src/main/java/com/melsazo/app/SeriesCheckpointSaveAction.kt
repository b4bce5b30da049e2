/*
 * Saves one series episode checkpoint and pushes the result to both the series list and series
 * details screens. The persist call is awaited first, so the screens get the progress returned by
 * the presenter rather than the raw checkpoint. If persisting throws, run ends there and neither
 * screen is updated.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

private class SeriesCheckpointSaveAction(
    private val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    private val checkpoint: SeriesEpisodePlaybackProgress,
    private val seriesPresenter: SeriesPresenter,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen>,
    private val seriesScreenState: MutableState<SeriesScreen>,
) {
    /**
     * Each call persists the same checkpoint again, because the checkpoint is fixed when the
     * action is built.
     */
    suspend fun run() {
        val progress = seriesPlaybackPresenter.persistProgress(checkpoint)
        applySeriesProgress(
            seriesPresenter = seriesPresenter,
            seriesDetailsPresenter = seriesDetailsPresenter,
            seriesDetailsScreenState = seriesDetailsScreenState,
            seriesScreenState = seriesScreenState,
            progress = progress,
        )
    }
}
