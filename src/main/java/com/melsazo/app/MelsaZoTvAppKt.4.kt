package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Navigation helpers for opening and closing the live, collections, connections and movies sections,
// and for applying saved movie progress.

internal fun openGuideFromLivePlayer(
    liveGuideState: MutableState<LiveGuideUiState?>,
    playbackPresenter: PlaybackPresenter,
    overlayController: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    session: LiveZapSession,
    liveChannelState: MutableState<LiveChannelId?>,
    playbackModeState: MutableState<LiveTvPlaybackMode>,
    playbackScreenState: MutableState<PlaybackScreen?>,
    job: CompletableJob,
    liveFullscreenState: MutableState<Boolean>,
    zapIndexState: MutableState<Int>,
    playerJobState: MutableState<Job?>,
    liveCatalogState: MutableState<LiveCatalogScreen?>,
    scope: CoroutineScope,
    guideJobState: MutableState<Job?>,
    guideScrollState: MutableState<GuideScrollSnapshot>,
    guidePresenter: LiveGuidePresenter,
) {
    // An open guide makes this a toggle back to fullscreen playback. Otherwise the guide opens
    // only over a loaded catalog, and any other catalog state does nothing.
    if (readLiveGuideState(liveGuideState) != null) {
        returnFromLiveFullscreen(playbackPresenter, overlayController, playerController, session, liveChannelState, playbackModeState, playbackScreenState, job, liveFullscreenState, zapIndexState, playerJobState)
    } else {
        (readLiveCatalogScreen(liveCatalogState) as? LiveCatalogScreen.Loaded)?.let {
            openGuide(playbackPresenter, scope, guideJobState, liveChannelState, session, overlayController, playerController, job, liveFullscreenState, zapIndexState, playerJobState, playbackScreenState, playbackModeState, guideScrollState, liveGuideState, guidePresenter, it)
        }
    }
}

private fun closeLiveSection(guidePresenter: LiveGuidePresenter, coordinator: LiveEpgCoordinator, catalogPresenter: LiveCatalogPresenter, categorySelectionState: MutableState<Pair<CategoryCatalog, String>?>, session: LiveZapSession, overlayController: OverlayAutoHideController, playerController: AndroidPlayerController, playbackPresenter: PlaybackPresenter, job: CompletableJob, liveFullscreenState: MutableState<Boolean>, zapIndexState: MutableState<Int>, playerJobState: MutableState<Job?>, playbackScreenState: MutableState<PlaybackScreen?>, playbackModeState: MutableState<LiveTvPlaybackMode>, liveJobState: MutableState<Job?>, guideJobState: MutableState<Job?>, guideOpenState: MutableState<Boolean>, guideScrollJobState: MutableState<Job?>, liveGuideState: MutableState<LiveGuideUiState?>, liveCatalogState: MutableState<LiveCatalogScreen?>, liveCatalogSnapshotState: MutableState<LiveTvCatalogSnapshot?>, liveChannelState: MutableState<LiveChannelId?>) {
    writeCategorySelection(categorySelectionState, null)
    // Live playback is stopped before the guide, EPG and catalog presenters are cancelled and
    // their states cleared.
    closeLivePlayback(session, overlayController, playerController, playbackPresenter, job, liveFullscreenState, zapIndexState, playerJobState, playbackScreenState, playbackModeState)
    readLiveJob(liveJobState)?.cancel()
    closeGuide(guidePresenter, guideJobState, guideOpenState, guideScrollJobState, liveGuideState)
    guidePresenter.cancel()
    coordinator.cancel()
    catalogPresenter.cancel()
    // Screen, snapshot and channel are cleared last, after every job and presenter feeding them
    // has been cancelled.
    writeLiveCatalogScreen(liveCatalogState, null)
    writeLiveCatalogSnapshot(liveCatalogSnapshotState, null)
    writeLiveChannelId(liveChannelState, null)
}

/**
 * Resets all four collection states together, so a later open never sees a leftover route, cache
 * or target.
 */
internal fun closeCollections(collectionsRouteState: MutableState<ForgeCollectionsRoute?>, collectionsCacheState: MutableState<ForgeCollectionsLiveCache?>, collectionsOpenState: MutableState<Boolean>, collectionTargetState: MutableState<Pair<ConnectionId, ForgeCollectionTarget>?>) {
    writeCollectionsRoute(collectionsRouteState, null)
    writeCollectionsLiveCache(collectionsCacheState, null)
    writeCollectionsOpen(collectionsOpenState, false)
    writeCollectionTarget(collectionTargetState, null)
}

internal fun leaveLiveSection(collectionsOpenState: MutableState<Boolean>, guidePresenter: LiveGuidePresenter, coordinator: LiveEpgCoordinator, catalogPresenter: LiveCatalogPresenter, categorySelectionState: MutableState<Pair<CategoryCatalog, String>?>, session: LiveZapSession, overlayController: OverlayAutoHideController, playerController: AndroidPlayerController, playbackPresenter: PlaybackPresenter, job: CompletableJob, liveFullscreenState: MutableState<Boolean>, zapIndexState: MutableState<Int>, playerJobState: MutableState<Job?>, playbackScreenState: MutableState<PlaybackScreen?>, playbackModeState: MutableState<LiveTvPlaybackMode>, liveJobState: MutableState<Job?>, guideJobState: MutableState<Job?>, guideOpenState: MutableState<Boolean>, guideScrollJobState: MutableState<Job?>, liveGuideState: MutableState<LiveGuideUiState?>, liveCatalogState: MutableState<LiveCatalogScreen?>, liveCatalogSnapshotState: MutableState<LiveTvCatalogSnapshot?>, liveChannelState: MutableState<LiveChannelId?>, returnHomeState: MutableState<Boolean>, scope: CoroutineScope, homeCounterState: MutableIntState, homeJobState: MutableState<Job?>, homePresenter: HomePresenter, homeState: MutableState<HomeState?>) {
    // Read before the live section is closed, because the collections flag is cleared just below
    // and the home decision depends on its earlier value.
    val collectionsWereOpen = readCollectionsOpen(collectionsOpenState)
    closeLiveSection(guidePresenter, coordinator, catalogPresenter, categorySelectionState, session, overlayController, playerController, playbackPresenter, job, liveFullscreenState, zapIndexState, playerJobState, playbackScreenState, playbackModeState, liveJobState, guideJobState, guideOpenState, guideScrollJobState, liveGuideState, liveCatalogState, liveCatalogSnapshotState, liveChannelState)
    writeCollectionsOpen(collectionsOpenState, false)
    // Only go back to home when the live section was not entered from collections.
    if (!collectionsWereOpen) returnToHome(returnHomeState, scope, homeCounterState, homeJobState, homePresenter, homeState)
}

internal fun openConnections(scope: CoroutineScope, collectionsRouteState: MutableState<ForgeCollectionsRoute?>, collectionsCacheState: MutableState<ForgeCollectionsLiveCache?>, collectionsOpenState: MutableState<Boolean>, collectionTargetState: MutableState<Pair<ConnectionId, ForgeCollectionTarget>?>, connectionsLoadingState: MutableState<Boolean>, connectionPresenter: ConnectionPresenter, connectionScreenState: MutableState<ConnectionScreen?>) {
    // Opening connections always drops any open collection, including its route, cache and target.
    closeCollections(collectionsRouteState, collectionsCacheState, collectionsOpenState, collectionTargetState)
    writeConnectionsLoading(connectionsLoadingState, false)
    // The connections screen is filled asynchronously. It keeps its previous value until the load
    // returns, and the loading flag is already false.
    scope.launch { writeConnectionScreen(connectionScreenState, connectionPresenter.load()) }
}
private fun applyVodProgressToDetails(presenter: VodMovieDetailsPresenter, detailsScreenState: MutableState<VodMovieDetailsScreen?>, progress: VodPlaybackProgress) {
    writeVodMovieDetailsScreen(detailsScreenState, presenter.applyProgress(progress))
}

/**
 * Applies progress to the details screen unconditionally and to the movies list only when the
 * connection matches.
 */
internal fun applyPersistedVodProgress(moviesPresenter: MoviesPresenter, movieDetailsPresenter: VodMovieDetailsPresenter, detailsScreenState: MutableState<VodMovieDetailsScreen?>, moviesScreenState: MutableState<MoviesScreen?>, progress: VodPlaybackProgress) {
    applyVodProgressToDetails(movieDetailsPresenter, detailsScreenState, progress)
    val loadedMovies = readMoviesScreen(moviesScreenState) as? MoviesScreen.Loaded
    val moviesConnectionId = loadedMovies?.connectionId
    // The movies list is only updated when the progress belongs to the connection it shows.
    if (moviesConnectionId != null && moviesConnectionId == progress.key.connectionId) {
        (moviesPresenter.applyPlaybackProgress(progress) as? MoviesScreen.Loaded)
            ?.takeIf { movies -> movies.connectionId == moviesConnectionId }
            ?.let { movies -> writeMoviesScreen(moviesScreenState, movies) }
    }
}
private fun closeVodPlayback(controller: AndroidPlayerController, overlayController: OverlayAutoHideController, vodPlaybackPresenter: VodPlaybackPresenter, scope: CoroutineScope, vodJobState: MutableState<Job?>, vodPlaybackScreenState: MutableState<VodPlaybackScreen?>, movieDetailsPresenter: VodMovieDetailsPresenter, movieDetailsScreenState: MutableState<VodMovieDetailsScreen?>, moviesPresenter: MoviesPresenter, moviesScreenState: MutableState<MoviesScreen?>) {
    // The position is read before the player is released and the presenter closed. A null snapshot
    // means no progress is saved or applied.
    val progress = controller.currentPositionSnapshot()?.let { snapshot -> vodPlaybackPresenter.progressSnapshot(snapshot.attempt, snapshot.positionMs, snapshot.durationMs) }
    readVodPlaybackJob(vodJobState)?.cancel()
    writeVodPlaybackJob(vodJobState, null)
    overlayController.cancel()
    controller.release()
    vodPlaybackPresenter.close()
    writeVodPlaybackScreen(vodPlaybackScreenState, null)
    // The details screen first shows the unsaved progress at once. The persisted result is applied
    // again later from a coroutine, so the list and details can change after playback has already
    // closed.
    if (progress != null) {
        applyVodProgressToDetails(movieDetailsPresenter, movieDetailsScreenState, progress)
        scope.launch { applyPersistedVodProgress(moviesPresenter, movieDetailsPresenter, movieDetailsScreenState, moviesScreenState, vodPlaybackPresenter.persistProgress(progress)) }
    }
}
private fun closeMovieDetails(movieDetailsPresenter: VodMovieDetailsPresenter, movieDetailsCounterState: MutableIntState, movieDetailsJobState: MutableState<Job?>, movieDetailsScreenState: MutableState<VodMovieDetailsScreen?>, movieDetailsConnectionState: MutableState<ConnectionId?>) {
    // The counter advances on every close, even when no job is running, so each later open sees a
    // new value.
    writeMovieDetailsCounter(movieDetailsCounterState, readMovieDetailsCounter(movieDetailsCounterState) + 1)
    readMovieDetailsJob(movieDetailsJobState)?.cancel()
    writeMovieDetailsJob(movieDetailsJobState, null)
    movieDetailsPresenter.close()
    writeVodMovieDetailsScreen(movieDetailsScreenState, null)
    writeConnectionId(movieDetailsConnectionState, null)
}

private fun closeMovies(movieDetailsPresenter: VodMovieDetailsPresenter, moviesPresenter: MoviesPresenter, categorySelectionState: MutableState<Pair<CategoryCatalog, String>?>, controller: AndroidPlayerController, overlayController: OverlayAutoHideController, vodPlaybackPresenter: VodPlaybackPresenter, scope: CoroutineScope, vodJobState: MutableState<Job?>, vodPlaybackScreenState: MutableState<VodPlaybackScreen?>, movieDetailsScreenState: MutableState<VodMovieDetailsScreen?>, moviesScreenState: MutableState<MoviesScreen?>, movieDetailsCounterState: MutableIntState, movieDetailsJobState: MutableState<Job?>, movieDetailsConnectionState: MutableState<ConnectionId?>, moviesCounterState: MutableIntState, moviesJobState: MutableState<Job?>, retainedMoviesState: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>, moviesCatalogSnapshotState: MutableState<MoviesCatalogSnapshot?>) {
    writeCategorySelection(categorySelectionState, null)
    // Playback is closed before details, so the final progress is captured and applied while the
    // details presenter is still open.
    closeVodPlayback(controller, overlayController, vodPlaybackPresenter, scope, vodJobState, vodPlaybackScreenState, movieDetailsPresenter, movieDetailsScreenState, moviesPresenter, moviesScreenState)
    closeMovieDetails(movieDetailsPresenter, movieDetailsCounterState, movieDetailsJobState, movieDetailsScreenState, movieDetailsConnectionState)
    // The details cache is cleared only when the whole movies section is left, not when details
    // alone close.
    movieDetailsPresenter.clearCache()
    // Same counter advance as for details, done before the movies job is cancelled.
    writeMoviesCounter(moviesCounterState, readMoviesCounter(moviesCounterState) + 1)
    readMoviesJob(moviesJobState)?.cancel()
    writeMoviesJob(moviesJobState, null)
    moviesPresenter.cancel()
    // Retained movies and the catalog snapshot are dropped too, so reopening the section starts
    // from nothing.
    writeRetainedMovies(retainedMoviesState, null)
    writeMoviesScreen(moviesScreenState, null)
    writeMoviesCatalogSnapshot(moviesCatalogSnapshotState, null)
}
