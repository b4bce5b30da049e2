/*
 * Launches a coroutine that moves focus to one episode of a season and keeps the running job in
 * shared state. A new launch cancels the previous job first, so only the latest focus move runs.
 * The target index comes from cinematicEpisodeIndex for the screen and season. It is passed to
 * focusEpisode together with the episode list state, the focus requester and the target state.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private class LaunchEpisodeFocusRunner(
    private val scope: CoroutineScope,
    private val focusJobDelegate: MutableState<Job?>,
    private val screen: SeriesDetailsScreen.Loaded,
    private val season: SeriesSeason,
    private val episodes: List<SeriesEpisode>,
    private val episodeList: LazyListState,
    private val episodeFocus: FocusRequester,
    private val episodeTargetDelegate: MutableState<SeriesEpisodeId?>,
) : Function0<Unit> {
    override fun invoke() {
        // Cancel any pending focus move before starting a new one.
        focusJobDelegate.value?.cancel()
        // Storing the new job lets the next invocation, or any other code holding this state,
        // cancel it before another launch.
        focusJobDelegate.value = scope.launch {
            // The index is computed when the coroutine body runs, not when the runner is
            // constructed.
            focusEpisode(episodes, episodeList, episodeFocus, episodeTargetDelegate, cinematicEpisodeIndex(screen, season))
        }
    }
}
