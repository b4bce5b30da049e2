/*
 * Wraps applySeriesProgress as a function of SeriesEpisodePlaybackProgress, like
 * EpisodeProgressTransitionFirst. It holds both series presenters and both nullable screen holders
 * for use on every call.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal class EpisodeProgressTransitionSecond(
    private val seriesPresenter: SeriesPresenter,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    private val seriesScreen: MutableState<SeriesScreen?>,
) : (SeriesEpisodePlaybackProgress) -> Unit {
    /**
     * The progress value is forwarded unchanged, together with the references captured when this
     * object was built.
     */
    override fun invoke(progress: SeriesEpisodePlaybackProgress) = applySeriesProgress(
        seriesPresenter,
        seriesDetailsPresenter,
        seriesDetailsScreen,
        seriesScreen,
        progress,
    )
}
