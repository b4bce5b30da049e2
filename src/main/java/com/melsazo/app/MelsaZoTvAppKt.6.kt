package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.home.HomeNavigationTarget
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsRequest
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsRequest
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts a fresh movies catalog load for the connection. Open movie details are closed first, the
 * catalog snapshot and retained content are cleared, and Loading(title) stays until the
 * presenter's screen arrives.
 */
private fun openMoviesSection(
    moviesPresenter: MoviesPresenter,
    scope: CoroutineScope,
    movieDetailsPresenter: VodMovieDetailsPresenter,
    movieDetailsGeneration: MutableIntState,
    movieDetailsJob: MutableState<Job?>,
    movieDetailsScreen: MutableState<VodMovieDetailsScreen?>,
    movieDetailsConnectionId: MutableState<ConnectionId?>,
    movieDetailsOrigin: MutableState<DetailsOrigin>,
    moviesCatalogSnapshot: MutableState<MoviesCatalogSnapshot?>,
    moviesRequestGeneration: MutableIntState,
    moviesJob: MutableState<Job?>,
    moviesRetainedContent: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>,
    moviesScreen: MutableState<MoviesScreen>,
    connectionId: ConnectionId,
    title: String
) {
    // Details are closed before the origin is set, so the Catalog origin applies to the next
    // details opened.
    closeMovieDetails(
        presenter = movieDetailsPresenter,
        movieDetailsGeneration = movieDetailsGeneration,
        movieDetailsJob = movieDetailsJob,
        movieDetailsScreen = movieDetailsScreen,
        movieDetailsConnectionId = movieDetailsConnectionId
    )
    setMovieDetailsOrigin(movieDetailsOrigin, DetailsOrigin.Catalog)
    setMoviesCatalogSnapshot(moviesCatalogSnapshot, null)
    // The counter is bumped before it is read, so this load owns the new value. For example, if it
    // was 3, this job captures 4, and an open made meanwhile raises it to 5, so this job returns
    // without writing.
    setMoviesRequestGeneration(moviesRequestGeneration, currentMoviesRequest(moviesRequestGeneration) + 1)
    val request = currentMoviesRequest(moviesRequestGeneration)
    // The previous load is stopped before a new job replaces it, so two catalog loads never run
    // together from this path.
    currentMoviesJob(moviesJob)?.cancel()
    // The presenter is cancelled as well as the job, so any work it runs outside this coroutine
    // also stops.
    moviesPresenter.cancel()
    // Retained content is dropped with the new request, so the Loading screen below is not swapped
    // for content from the previous load.
    setMoviesRetainedContent(moviesRetainedContent, null)
    setMoviesScreen(moviesScreen, MoviesScreen.Loading(title))
    setMoviesJob(
        moviesJob,
        scope.launch {
            val screen = moviesPresenter.open(connectionId)
            // A newer request has superseded this one.
            if (request != currentMoviesRequest(moviesRequestGeneration)) return@launch
            setMoviesScreen(moviesScreen, screen)
        }
    )
}

/**
 * Opens movie details straight from Home. It records the Home origin and the connection before
 * loading.
 */
private fun openMovieDetailsFromHome(
    scope: CoroutineScope,
    movieDetailsPresenter: VodMovieDetailsPresenter,
    movieDetailsGeneration: MutableIntState,
    movieDetailsJob: MutableState<Job?>,
    movieDetailsScreen: MutableState<VodMovieDetailsScreen?>,
    movieDetailsConnectionId: MutableState<ConnectionId?>,
    movieDetailsOrigin: MutableState<DetailsOrigin>,
    connectionId: ConnectionId,
    details: HomeNavigationTarget.MovieDetails
) {
    closeMovieDetails(
        presenter = movieDetailsPresenter,
        movieDetailsGeneration = movieDetailsGeneration,
        movieDetailsJob = movieDetailsJob,
        movieDetailsScreen = movieDetailsScreen,
        movieDetailsConnectionId = movieDetailsConnectionId
    )
    setMovieDetailsOrigin(movieDetailsOrigin, DetailsOrigin.Home)
    setMovieDetailsConnectionId(movieDetailsConnectionId, connectionId)
    val request = VodMovieDetailsRequest(
        movieId = details.movieId,
        title = details.title,
        posterUrl = details.posterUrl
    )
    // The Loading screen reuses the title and poster already known from Home, so they show while
    // the full details load.
    setMovieDetailsScreen(
        movieDetailsScreen,
        VodMovieDetailsScreen.Loading(
            movieId = request.movieId,
            title = request.title,
            posterUrl = request.posterUrl
        )
    )
    // The generation changes after the Loading screen is set but before launch. Only the job
    // started here can then write the loaded screen.
    setMovieDetailsGeneration(movieDetailsGeneration, currentMovieDetailsGeneration(movieDetailsGeneration) + 1)
    val generation = currentMovieDetailsGeneration(movieDetailsGeneration)
    setMovieDetailsJob(
        movieDetailsJob,
        scope.launch {
            val screen = movieDetailsPresenter.open(connectionId, request)
            // Drop stale or missing results.
            if (generation != currentMovieDetailsGeneration(movieDetailsGeneration) || screen == null) return@launch
            setMovieDetailsScreen(movieDetailsScreen, screen)
        }
    )
}

/**
 * Closes the whole series section through closeSeries and marks later details as opened from the
 * catalog. It then loads the series list under a new request generation.
 */
private fun openSeriesSection(
    scope: CoroutineScope,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesPresenter: SeriesPresenter,
    categoryFilter: MutableState<Pair<CategoryCatalog, String>>,
    playerController: AndroidPlayerController,
    overlayController: OverlayAutoHideController,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    seriesPlaybackJob: MutableState<Job?>,
    seriesPlaybackScreen: MutableState<SeriesPlaybackScreen?>,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    seriesScreen: MutableState<SeriesScreen>,
    seriesDetailsGeneration: MutableIntState,
    seriesDetailsJob: MutableState<Job?>,
    seriesDetailsSnapshot: MutableState<SeriesDetailsSnapshot?>,
    seriesDetailsConnectionId: MutableState<ConnectionId?>,
    seriesRequestGeneration: MutableIntState,
    seriesJob: MutableState<Job?>,
    seriesRetainedContent: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>,
    seriesCatalogSnapshot: MutableState<SeriesCatalogSnapshot?>,
    detailsOrigin: MutableState<DetailsOrigin>,
    connectionId: ConnectionId,
    title: String
) {
    closeSeries(
        seriesDetailsPresenter = seriesDetailsPresenter,
        seriesPresenter = seriesPresenter,
        categoryFilter = categoryFilter,
        playerController = playerController,
        overlayController = overlayController,
        seriesPlaybackPresenter = seriesPlaybackPresenter,
        scope = scope,
        seriesPlaybackJob = seriesPlaybackJob,
        seriesPlaybackScreen = seriesPlaybackScreen,
        seriesDetailsScreen = seriesDetailsScreen,
        seriesScreen = seriesScreen,
        seriesDetailsGeneration = seriesDetailsGeneration,
        seriesDetailsJob = seriesDetailsJob,
        seriesDetailsSnapshot = seriesDetailsSnapshot,
        seriesDetailsConnectionId = seriesDetailsConnectionId,
        seriesRequestGeneration = seriesRequestGeneration,
        seriesJob = seriesJob,
        seriesRetainedContent = seriesRetainedContent,
        seriesCatalogSnapshot = seriesCatalogSnapshot
    )
    setSeriesDetailsOrigin(detailsOrigin, DetailsOrigin.Catalog)
    setSeriesScreen(seriesScreen, SeriesScreen.Loading(title))
    // Same supersede rule as the movies load: capture the bumped value and drop the result if it
    // has changed by the time open returns.
    setSeriesRequestGeneration(seriesRequestGeneration, currentSeriesRequest(seriesRequestGeneration) + 1)
    val request = currentSeriesRequest(seriesRequestGeneration)
    setSeriesJob(
        seriesJob,
        scope.launch {
            val screen = seriesPresenter.open(connectionId)
            // A newer request has superseded this one.
            if (request != currentSeriesRequest(seriesRequestGeneration)) return@launch
            setSeriesScreen(seriesScreen, screen)
        }
    )
}

/**
 * Opens series details from Home, carrying the episode fields from the navigation target into the
 * request.
 */
private fun openSeriesDetailsFromHome(
    scope: CoroutineScope,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    playerController: AndroidPlayerController,
    overlayController: OverlayAutoHideController,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    seriesPlaybackJob: MutableState<Job?>,
    seriesPlaybackScreen: MutableState<SeriesPlaybackScreen?>,
    seriesPresenter: SeriesPresenter,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    seriesScreen: MutableState<SeriesScreen>,
    seriesDetailsGeneration: MutableIntState,
    seriesDetailsJob: MutableState<Job?>,
    seriesDetailsSnapshot: MutableState<SeriesDetailsSnapshot?>,
    seriesDetailsConnectionId: MutableState<ConnectionId?>,
    detailsOrigin: MutableState<DetailsOrigin>,
    connectionId: ConnectionId,
    details: HomeNavigationTarget.SeriesDetails
) {
    // Existing details, with their playback state, are closed before the new origin and connection
    // are recorded.
    closeSeriesDetails(
        presenter = seriesDetailsPresenter,
        playerController = playerController,
        overlayController = overlayController,
        seriesPlaybackPresenter = seriesPlaybackPresenter,
        scope = scope,
        seriesPlaybackJob = seriesPlaybackJob,
        seriesPlaybackScreen = seriesPlaybackScreen,
        seriesPresenter = seriesPresenter,
        seriesDetailsScreen = seriesDetailsScreen,
        seriesScreen = seriesScreen,
        generation = seriesDetailsGeneration,
        seriesDetailsJob = seriesDetailsJob,
        seriesDetailsSnapshot = seriesDetailsSnapshot,
        seriesDetailsConnectionId = seriesDetailsConnectionId
    )
    setSeriesDetailsOrigin(detailsOrigin, DetailsOrigin.Home)
    setSeriesDetailsConnectionId(seriesDetailsConnectionId, connectionId)
    val request = SeriesDetailsRequest(
        seriesId = details.seriesId,
        title = details.title,
        posterUrl = details.posterUrl,
        episodeId = details.episodeId,
        seasonNumber = details.seasonNumber,
        episodeNumber = details.episodeNumber
    )
    setSeriesDetailsScreen(
        seriesDetailsScreen,
        SeriesDetailsScreen.Loading(
            seriesId = request.seriesId,
            title = request.title,
            posterUrl = request.posterUrl,
            episodeLabel = request.episodeLabel
        )
    )
    setSeriesDetailsGeneration(seriesDetailsGeneration, currentSeriesDetailsGeneration(seriesDetailsGeneration) + 1)
    val generation = currentSeriesDetailsGeneration(seriesDetailsGeneration)
    setSeriesDetailsJob(
        seriesDetailsJob,
        scope.launch {
            val screen = seriesDetailsPresenter.open(connectionId, request)
            // Drop stale or missing results.
            if (generation != currentSeriesDetailsGeneration(seriesDetailsGeneration) || screen == null) return@launch
            setSeriesDetailsScreen(seriesDetailsScreen, screen)
        }
    )
}
