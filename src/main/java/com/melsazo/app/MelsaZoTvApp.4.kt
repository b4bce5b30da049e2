package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun reloadMovies(
    scope: CoroutineScope,
    screenState: MutableState<MoviesScreen?>,
    requestGenerationState: MutableIntState,
    jobState: MutableState<Job?>,
    retainKeyState: MutableIntState,
    retainedState: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>,
    presenter: MoviesPresenter,
) {
    // Captured before the screen is replaced with Loading below, so the loading state keeps the
    // active connection's name. It is null when no movies screen exists yet.
    val activeName = when (val screen = moviesScreen(screenState)) {
        is MoviesScreen.Loaded -> screen.connectionName
        is MoviesScreen.Failure -> screen.connectionName
        is MoviesScreen.Loading -> screen.connectionName
        is MoviesScreen.Empty -> screen.connectionName
        null -> null
    }
    // Bumping the generation first and capturing it as request tags this reload, so any older job
    // that is still running sees a mismatch and discards its result.
    setMoviesRequestGeneration(requestGenerationState, moviesRequestGeneration(requestGenerationState) + 1); val request = moviesRequestGeneration(requestGenerationState)
    moviesJob(jobState)?.cancel()
    // Read before Loading is set, so a Loaded screen here is the content being refreshed, not the
    // placeholder.
    val currentScreen = moviesScreen(screenState)
    val loaded = currentScreen as? MoviesScreen.Loaded
    // The loaded screen is wrapped with its connection id and the current retain key. The helper
    // also receives whether a reload was already in progress and any earlier retained content, so
    // repeated reloads can decide which content to keep.
    setMoviesRetained(
        retainedState,
        forgeRetainOnRefresh(
            loaded?.let { ForgeRetainedContent(it, it.connectionId, moviesRetainKey(retainKeyState)) },
            currentScreen is MoviesScreen.Loading,
            moviesRetained(retainedState),
        ),
    )
    // Retained content is cleared only when a current result arrives.
    setMoviesScreen(screenState, MoviesScreen.Loading(activeName))
    // Results of requests superseded by a newer reload are dropped.
    setMoviesJob(jobState, scope.launch { val next = presenter.refresh(); if (request == moviesRequestGeneration(requestGenerationState)) { setMoviesRetained(retainedState, null); setMoviesScreen(screenState, next) } })
}

private fun retryMovieDetails(
    scope: CoroutineScope,
    screenState: MutableState<VodMovieDetailsScreen?>,
    generationState: MutableIntState,
    jobState: MutableState<Job?>,
    presenter: VodMovieDetailsPresenter,
) {
    // Retrying does nothing when no details screen is shown.
    val current = screenState.value ?: return
    setMovieDetailsGeneration(generationState, movieDetailsGeneration(generationState) + 1); val request = movieDetailsGeneration(generationState)
    movieDetailsJob(jobState)?.cancel()
    setMovieDetailsScreen(
        screenState,
        VodMovieDetailsScreen.Loading(current.movieId, current.title, current.posterUrl),
    )
    setMovieDetailsJob(
        jobState,
        scope.launch {
            val next = presenter.retry()
            // A null result from retry() leaves the Loading screen in place. A result from a
            // superseded retry is dropped.
            if (request == movieDetailsGeneration(generationState) && next != null) {
                setMovieDetailsScreen(screenState, next)
            }
        },
    )
}

private fun applySeriesProgressToDetails(
    presenter: SeriesDetailsPresenter,
    state: MutableState<SeriesDetailsScreen?>,
    progress: SeriesEpisodePlaybackProgress?,
) {
    setSeriesDetailsScreen(state, presenter.applyProgress(progress))
}

fun applySeriesProgress(
    seriesPresenter: SeriesPresenter,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    detailsScreenState: MutableState<SeriesDetailsScreen?>,
    seriesScreenState: MutableState<SeriesScreen?>,
    progress: SeriesEpisodePlaybackProgress?,
) {
    applySeriesProgressToDetails(seriesDetailsPresenter, detailsScreenState, progress)
    // Only the details screen receives null progress. The series list is updated only for a
    // non-null snapshot.
    if (progress != null) {
        val currentSeries = seriesScreen(seriesScreenState) as? SeriesScreen.Loaded
        // Progress is applied only when the loaded series list belongs to the same connection as
        // the played episode.
        if (currentSeries?.connectionId == progress.key.connectionId) {
            val updatedSeries = seriesPresenter.applyPlaybackProgress(progress)
            if (updatedSeries is SeriesScreen.Loaded) {
                // The presenter's result is checked again, so a screen for another connection
                // never replaces the current one.
                if (updatedSeries.connectionId == currentSeries.connectionId) {
                    setSeriesScreen(seriesScreenState, updatedSeries)
                }
            }
        }
    }
}

fun closeSeriesPlayback(
    playerController: AndroidPlayerController,
    overlayController: OverlayAutoHideController,
    playbackPresenter: SeriesPlaybackPresenter,
    scope: CoroutineScope,
    playbackJobState: MutableState<Job?>,
    playbackScreenState: MutableState<SeriesPlaybackScreen?>,
    seriesPresenter: SeriesPresenter,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    detailsScreenState: MutableState<SeriesDetailsScreen?>,
    seriesScreenState: MutableState<SeriesScreen?>,
) {
    // The position is read before the player is released below. It is null when the controller has
    // no snapshot, and then nothing is applied or persisted.
    val progress = playerController.currentPositionSnapshot()?.let { snapshot ->
        playbackPresenter.progressSnapshot(snapshot.attempt, snapshot.positionMs, snapshot.durationMs)
    }
    // The playback job is cancelled before the player and presenter are shut down.
    playbackJob(playbackJobState)?.cancel()
    setPlaybackJob(playbackJobState, null)
    overlayController.cancel()
    playerController.release()
    playbackPresenter.close()
    setSeriesPlayback(playbackScreenState, null)
    if (progress != null) {
        // The snapshot is applied at once so the screens show the new position without waiting for
        // persistence. The persisted result is applied again when it arrives.
        applySeriesProgress(seriesPresenter, seriesDetailsPresenter, detailsScreenState, seriesScreenState, progress)
        scope.launch {
            val updatedProgress = playbackPresenter.persistProgress(progress)
            applySeriesProgress(seriesPresenter, seriesDetailsPresenter, detailsScreenState, seriesScreenState, updatedProgress)
        }
    }
}

private fun closeSeriesDetails(
    seriesDetailsPresenter: SeriesDetailsPresenter,
    playerController: AndroidPlayerController,
    overlayController: OverlayAutoHideController,
    playbackPresenter: SeriesPlaybackPresenter,
    scope: CoroutineScope,
    playbackJobState: MutableState<Job?>,
    playbackScreenState: MutableState<SeriesPlaybackScreen?>,
    seriesPresenter: SeriesPresenter,
    detailsScreenState: MutableState<SeriesDetailsScreen?>,
    seriesScreenState: MutableState<SeriesScreen?>,
    detailsGenerationState: MutableIntState,
    detailsJobState: MutableState<Job?>,
    detailsSnapshotState: MutableState<SeriesDetailsSnapshot?>,
    connectionIdState: MutableState<ConnectionId?>,
) {
    // Playback is closed first so its final progress reaches the details presenter before that
    // presenter is closed.
    closeSeriesPlayback(
        playerController,
        overlayController,
        playbackPresenter,
        scope,
        playbackJobState,
        playbackScreenState,
        seriesPresenter,
        seriesDetailsPresenter,
        detailsScreenState,
        seriesScreenState,
    )
    // Bumping the generation makes any in-flight details load discard its result.
    setSeriesDetailsGeneration(detailsGenerationState, seriesDetailsGeneration(detailsGenerationState) + 1)
    seriesDetailsJob(detailsJobState)?.cancel()
    setSeriesDetailsJob(detailsJobState, null)
    seriesDetailsPresenter.close()
    setSeriesDetailsScreen(detailsScreenState, null)
    setSeriesDetailsSnapshot(detailsSnapshotState, null)
    setSeriesConnectionId(connectionIdState, null)
}

private fun closeSeries(
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesPresenter: SeriesPresenter,
    categorySelectionState: MutableState<Pair<CategoryCatalog, String?>?>,
    playerController: AndroidPlayerController,
    overlayController: OverlayAutoHideController,
    playbackPresenter: SeriesPlaybackPresenter,
    scope: CoroutineScope,
    playbackJobState: MutableState<Job?>,
    playbackScreenState: MutableState<SeriesPlaybackScreen?>,
    detailsScreenState: MutableState<SeriesDetailsScreen?>,
    seriesScreenState: MutableState<SeriesScreen?>,
    detailsGenerationState: MutableIntState,
    detailsJobState: MutableState<Job?>,
    detailsSnapshotState: MutableState<SeriesDetailsSnapshot?>,
    connectionIdState: MutableState<ConnectionId?>,
    seriesGenerationState: MutableIntState,
    seriesJobState: MutableState<Job?>,
    seriesRetainedState: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>,
    seriesCatalogState: MutableState<SeriesCatalogSnapshot?>,
) {
    setCategorySelection(categorySelectionState, null)
    closeSeriesDetails(
        seriesDetailsPresenter,
        playerController,
        overlayController,
        playbackPresenter,
        scope,
        playbackJobState,
        playbackScreenState,
        seriesPresenter,
        detailsScreenState,
        seriesScreenState,
        detailsGenerationState,
        detailsJobState,
        detailsSnapshotState,
        connectionIdState,
    )
    // The cache is cleared only after details have been fully closed.
    seriesDetailsPresenter.clearCache()
    // A new generation drops the results of any series load still running.
    setSeriesRequestGeneration(seriesGenerationState, seriesRequestGeneration(seriesGenerationState) + 1)
    seriesJob(seriesJobState)?.cancel()
    setSeriesJob(seriesJobState, null)
    seriesPresenter.cancel()
    setSeriesRetained(seriesRetainedState, null)
    setSeriesScreen(seriesScreenState, null)
    setSeriesCatalog(seriesCatalogState, null)
}
