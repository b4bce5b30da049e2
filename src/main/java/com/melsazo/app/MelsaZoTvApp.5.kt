package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun reloadSeries(scope: CoroutineScope, seriesScreen: MutableState<SeriesScreen?>, requestGeneration: MutableIntState, reloadJob: MutableState<Job?>, loadedGeneration: MutableIntState, seriesRetained: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>, seriesPresenter: SeriesPresenter): Unit {
    // Captured before the screen is replaced, so Loading keeps the connection name.
    val currentConnectionName =
        when (val screen = seriesScreen.value) {
            is SeriesScreen.Loaded -> screen.connectionName
            is SeriesScreen.Empty -> screen.connectionName
            is SeriesScreen.Loading -> screen.connectionName
            is SeriesScreen.Failure -> screen.connectionName
            null -> null
        }
    // The new number is captured by the coroutine. cancel() is cooperative, so a stale refresh may
    // still finish, and the number check keeps it from writing.
    requestGeneration.intValue += 1
    val generation = requestGeneration.intValue
    reloadJob.value?.cancel()
    val currentLoaded = seriesScreen.value as? SeriesScreen.Loaded
    // Read the screen before it is set to Loading below, so a loaded list and its pending state
    // can still be retained while the refresh runs.
    seriesRetained.value =
        forgeRetainOnRefresh(
            current =
                currentLoaded?.let {
                    ForgeRetainedContent(
                        content = it,
                        connectionId = it.connectionId,
                        generation = loadedGeneration.intValue,
                    )
                },
            isPending = seriesScreen.value is SeriesScreen.Loading,
            retained = seriesRetained.value,
        )
    seriesScreen.value = SeriesScreen.Loading(currentConnectionName)
    reloadJob.value =
        scope.launch {
            val refreshed = seriesPresenter.refresh()
            // Results of superseded requests are dropped.
            if (generation == requestGeneration.intValue) {
                // Retained content is cleared only when this request's result is applied.
                seriesRetained.value = null
                seriesScreen.value = refreshed
            }
        }
}

private fun retrySeriesDetails(scope: CoroutineScope, seriesDetailsScreen: MutableState<SeriesDetailsScreen?>, detailsGeneration: MutableIntState, detailsJob: MutableState<Job?>, seriesDetailsPresenter: SeriesDetailsPresenter, seriesScreen: MutableState<SeriesScreen?>, seriesPresenter: SeriesPresenter): Unit {
    val current = seriesDetailsScreen.value ?: return
    detailsGeneration.intValue += 1
    val generation = detailsGeneration.intValue
    detailsJob.value?.cancel()
    seriesDetailsScreen.value =
        SeriesDetailsScreen.Loading(
            seriesId = current.seriesId,
            title = current.title,
            posterUrl = current.posterUrl,
            episodeLabel = current.episodeLabel,
        )
    detailsJob.value =
        scope.launch {
            // A null result leaves the Loading screen in place.
            val updated = seriesDetailsPresenter.retry() ?: return@launch
            // Results of superseded requests are dropped.
            if (generation != detailsGeneration.intValue) return@launch
            seriesDetailsScreen.value = updated
            val loadedDetails = (updated as? SeriesDetailsScreen.Loaded)?.details ?: return@launch
            // Details are merged only into a loaded list, so a list still Loading or failed is
            // never replaced.
            if (seriesScreen.value is SeriesScreen.Loaded) {
                seriesScreen.value = seriesPresenter.registerDetails(loadedDetails)
            }
        }
}
