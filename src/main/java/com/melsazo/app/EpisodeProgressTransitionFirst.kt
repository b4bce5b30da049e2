/*
 * Turns applySeriesProgress into a one-argument function over SeriesEpisodePlaybackProgress.
 * Callers that only have a progress value can then update series state without holding both
 * presenters and both screen holders.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal class EpisodeProgressTransitionFirst(
    private val seriesPresenter: SeriesPresenter,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    private val seriesScreen: MutableState<SeriesScreen?>,
) : (SeriesEpisodePlaybackProgress) -> Unit {
    /**
     * Each call passes the same four captured references. The screen holders are MutableState
     * objects, so applySeriesProgress sees their values at call time.
     */
    override fun invoke(progress: SeriesEpisodePlaybackProgress) = applySeriesProgress(
        seriesPresenter,
        seriesDetailsPresenter,
        seriesDetailsScreen,
        seriesScreen,
        progress,
    )
}
