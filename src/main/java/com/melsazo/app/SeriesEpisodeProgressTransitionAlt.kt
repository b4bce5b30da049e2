/*
 * Wraps applySeriesProgress as a callback for progress records, with a body identical to
 * SeriesEpisodeProgressTransition. The presenters and both screen states are bound once at
 * construction. Each invocation forwards them to applySeriesProgress along with the given progress
 * so the series and details screens reflect it.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

private class SeriesEpisodeProgressTransitionAlt(
    private val seriesPresenter: SeriesPresenter,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen>,
    private val seriesScreenState: MutableState<SeriesScreen>,
) : (SeriesEpisodePlaybackProgress) -> Unit {
    override fun invoke(progress: SeriesEpisodePlaybackProgress) {
        applySeriesProgress(
            seriesPresenter = seriesPresenter,
            seriesDetailsPresenter = seriesDetailsPresenter,
            seriesDetailsScreenState = seriesDetailsScreenState,
            seriesScreenState = seriesScreenState,
            progress = progress,
        )
    }
}
