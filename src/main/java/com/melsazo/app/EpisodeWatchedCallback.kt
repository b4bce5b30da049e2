/*
 * Turns an episode watched toggle into a local write. When the series details screen is Loaded, it
 * builds a SetEpisodeWatchedLambda from that screen, the episode id, the flag and the held
 * presenters and states. It then hands the lambda to writeLocalState together with the scope and
 * the failure sequence state. In any other details state the toggle is dropped without a write.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

import kotlinx.coroutines.CoroutineScope

internal class EpisodeWatchedCallback(
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen>,
    private val seriesPresenter: SeriesPresenter,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesScreenState: MutableState<SeriesScreen>,
    private val scope: CoroutineScope,
    private val localWriteFailureSequenceState: MutableIntState,
) : (SeriesEpisodeId, Boolean) -> Unit {
    override fun invoke(
        episodeId: SeriesEpisodeId,
        watched: Boolean,
    ) {
        // The details screen is read once at call time, so the lambda captures the Loaded snapshot
        // that was current when the toggle happened.
        seriesDetailsScreenState.value.let { screen ->
            if (screen is SeriesDetailsScreen.Loaded) {
                writeLocalState(
                    scope,
                    localWriteFailureSequenceState,
                    SetEpisodeWatchedLambda(seriesPresenter, screen, episodeId, watched, seriesDetailsPresenter, seriesScreenState, seriesDetailsScreenState),
                )
            }
        }
    }
}
