/*
 * Saves an episode checkpoint and then pushes the stored result to the series presenters and
 * screens, in that order.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

/**
 * Persists a series playback checkpoint and applies the saved progress to
 * both series screens.
 */
private suspend fun saveSeriesProgress(
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    checkpoint: SeriesEpisodePlaybackProgress,
    seriesPresenter: SeriesPresenter,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
    seriesScreen: MutableState<SeriesScreen>,
) {
    // The value returned by persistProgress is what gets applied, so the screens show what was
    // stored rather than the raw checkpoint.
    val progress = seriesPlaybackPresenter.persistProgress(checkpoint)
    // Runs only after persisting completes; if persistProgress throws, neither screen is updated.
    applySeriesProgress(seriesPresenter, seriesDetailsPresenter, seriesDetailsScreen, seriesScreen, progress)
}
