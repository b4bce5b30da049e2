package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.playback.PlayerPositionSnapshot
import com.melsazo.app.playback.PlayerProgressReason
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideScreen
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Callbacks of the TV app's root screen: series, movie and live playback, the live guide,
// the zap explorer and opening movie details.

fun autoplayEpisode(
    presenter: SeriesPlaybackPresenter,
    selectedConnectionIdState: MutableState<ConnectionId?>,
    seriesDetailsScreenState: MutableState<SeriesDetailsScreen?>,
): SeriesEpisode? =
    presenter.autoplayEpisode(
        selectedConnectionId(selectedConnectionIdState),
        seriesDetailsScreen(
            seriesDetailsScreenState,
        ).let { it as? SeriesDetailsScreen.Loaded }?.details,
    )

// Runs the episode action only while no series playback job is active and the player still
// shows the presenter's source, authorized for TV.
private fun episodeAction(
    playerController: AndroidPlayerController,
    source: PlaybackSource?,
    presenter: SeriesPlaybackPresenter,
    scope: CoroutineScope,
    seriesPlaybackJobState: MutableState<Job?>,
    autoplay: Boolean,
    episode: SeriesEpisode,
    detailsPresenter: SeriesDetailsPresenter,
    seriesScreenState: MutableState<SeriesScreen?>,
    seriesDetailsScreenState: MutableState<SeriesDetailsScreen?>,
    seriesPresenter: SeriesPresenter,
    selectedConnectionIdState: MutableState<ConnectionId?>,
    seriesPlaybackScreenState: MutableState<PlaybackScreen?>,
) {
    // Without a position snapshot from the player, nothing is saved and no next episode starts.
    val snapshot = playerController.currentPositionSnapshot() ?: return
    val job = seriesPlaybackJob(seriesPlaybackJobState)
    // The `===` check needs the very source object the presenter hands the player, not an equal
    // one. An active job makes repeated triggers do nothing until it finishes.
    if ((job == null || !job.isActive) && source != null && source.authorizedForTv() &&
        presenter.sourceForPlayer() === source && presenter.canPresentCurrent()
    ) {
        setSeriesPlaybackJob(
            seriesPlaybackJobState,
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // Progress is saved and applied before the player is stopped, so the position
                // comes from the episode that was playing.
                presenter.saveProgress(snapshot)?.let { progress ->
                    applySeriesProgress(
                        seriesPresenter,
                        detailsPresenter,
                        seriesScreenState,
                        seriesDetailsScreenState,
                        progress,
                    )
                }
                // With no selected connection the progress is still saved, but the player keeps
                // running and no next episode is requested.
                val connectionId = selectedConnectionId(selectedConnectionIdState) ?: return@launch
                // The player is stopped before playNext, so the old stream does not overlap the
                // next episode's preparation.
                playerController.stop()
                seriesPlaybackScreenState.value = presenter.playNext(connectionId, episode, autoplay)
            },
        )
    }
}

private fun onSeriesPlayerProgress(
    presenter: SeriesPlaybackPresenter,
    scope: CoroutineScope,
    seriesPresenter: SeriesPresenter,
    detailsPresenter: SeriesDetailsPresenter,
    seriesScreenState: MutableState<SeriesScreen?>,
    seriesDetailsScreenState: MutableState<SeriesDetailsScreen?>,
    snapshot: PlayerPositionSnapshot,
    reason: PlayerProgressReason,
) {
    // The Ended reason is passed as a flag. A null result leaves the screens and the store
    // untouched.
    val progress = presenter.progressSnapshot(
        snapshot.attempt,
        snapshot.positionMs,
        snapshot.durationMs,
        reason == PlayerProgressReason.Ended,
    ) ?: return
    // Progress is applied at once so the screens update before the save suspends.
    applySeriesProgress(seriesPresenter, detailsPresenter, seriesScreenState, seriesDetailsScreenState, progress)
    scope.launch {
        // The saved progress is applied again because the stored value may differ from the one
        // applied above.
        presenter.saveProgress(progress)?.let { saved ->
            applySeriesProgress(seriesPresenter, detailsPresenter, seriesScreenState, seriesDetailsScreenState, saved)
        }
    }
}

private fun onSeriesPlayerSnapshot(
    scope: CoroutineScope,
    presenter: SeriesPlaybackPresenter,
    seriesPresenter: SeriesPresenter,
    detailsPresenter: SeriesDetailsPresenter,
    seriesScreenState: MutableState<SeriesScreen?>,
    seriesDetailsScreenState: MutableState<SeriesDetailsScreen?>,
    snapshot: PlayerPositionSnapshot,
) {
    scope.launch {
        // Unlike the progress path, screens change only after the save returns non-null.
        presenter.saveProgress(snapshot)?.let { progress ->
            applySeriesProgress(seriesPresenter, detailsPresenter, seriesScreenState, seriesDetailsScreenState, progress)
        }
    }
}

private fun restartSeriesPlayback(
    scope: CoroutineScope,
    seriesPlaybackJobState: MutableState<Job?>,
    presenter: SeriesPlaybackPresenter,
    seriesPlaybackScreenState: MutableState<PlaybackScreen?>,
) {
    // The previous job is cancelled first, so an older play or restart cannot write the screen
    // after this restart does.
    seriesPlaybackJob(seriesPlaybackJobState)?.cancel()
    setSeriesPlaybackJob(
        seriesPlaybackJobState,
        scope.launch {
            seriesPlaybackScreenState.value = presenter.restart()
        },
    )
}

private fun onVodPlayerProgress(
    scope: CoroutineScope,
    presenter: VodPlaybackPresenter,
    moviesPresenter: MoviesPresenter,
    detailsPresenter: VodMovieDetailsPresenter,
    moviesScreenState: MutableState<MoviesScreen?>,
    vodMovieDetailsScreenState: MutableState<VodMovieDetailsScreen?>,
    snapshot: PlayerPositionSnapshot,
    reason: PlayerProgressReason,
) {
    scope.launch {
        // Movie screens are updated only from saved progress. A null save leaves both screens as
        // they are.
        val progress = presenter.saveProgress(snapshot, reason) ?: return@launch
        moviesScreenState.value = moviesPresenter.withProgress(moviesScreenState.value, progress)
        vodMovieDetailsScreenState.value = detailsPresenter.withProgress(vodMovieDetailsScreenState.value, progress)
    }
}

private fun onVodPlayerSnapshot(
    scope: CoroutineScope,
    presenter: VodPlaybackPresenter,
    moviesPresenter: MoviesPresenter,
    detailsPresenter: VodMovieDetailsPresenter,
    moviesScreenState: MutableState<MoviesScreen?>,
    vodMovieDetailsScreenState: MutableState<VodMovieDetailsScreen?>,
    snapshot: PlayerPositionSnapshot,
) {
    scope.launch {
        val progress = presenter.saveProgress(snapshot) ?: return@launch
        moviesScreenState.value = moviesPresenter.withProgress(moviesScreenState.value, progress)
        vodMovieDetailsScreenState.value = detailsPresenter.withProgress(vodMovieDetailsScreenState.value, progress)
    }
}

private fun restartVodPlayback(
    scope: CoroutineScope,
    vodPlaybackJobState: MutableState<Job?>,
    presenter: VodPlaybackPresenter,
    vodPlaybackScreenState: MutableState<PlaybackScreen?>,
) {
    // As with series, the old job is cancelled so only the latest restart sets the screen.
    vodPlaybackJob(vodPlaybackJobState)?.cancel()
    setVodPlaybackJob(
        vodPlaybackJobState,
        scope.launch {
            vodPlaybackScreenState.value = presenter.restart()
        },
    )
}

private fun restartPlaybackJob(
    scope: CoroutineScope,
    playbackJobState: MutableState<Job?>,
    presenter: PlaybackPresenter,
    playbackScreenState: MutableState<PlaybackScreen?>,
) {
    // Cancelling the previous live job keeps a slower earlier request from overwriting the
    // restarted screen.
    playbackJob(playbackJobState)?.cancel()
    setPlaybackJob(
        playbackJobState,
        scope.launch {
            playbackScreenState.value = presenter.restart()
        },
    )
}

// A zap may prepare only while its attempt is still the one on screen, in the presenter
// and in the zap session.
private fun mayPrepareZap(
    presenter: PlaybackPresenter,
    session: LiveZapSession,
    playbackScreenState: MutableState<PlaybackScreen?>,
    attempt: Long,
): Boolean {
    // Any screen other than Preparing, including null, refuses the prepare.
    val preparing = playbackScreen(playbackScreenState) as? PlaybackScreen.Preparing
    return preparing != null && preparing.attempt == attempt && presenter.activeAttempt() == attempt &&
        session.mayPrepare(attempt)
}

private fun onZapExplorerAction(
    session: LiveZapSession,
    zapExplorerOpenState: MutableState<Boolean>,
    presenter: PlaybackPresenter,
    scope: CoroutineScope,
    zapJobs: CompletableJob,
    playbackScreenState: MutableState<PlaybackScreen?>,
    autoHide: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    playbackJobState: MutableState<Job?>,
    overlayVisibleState: MutableState<Boolean>,
    surfaceFocusRequestedState: MutableState<Boolean>,
    overlayFocusRequestedState: MutableState<Boolean>,
    zapSurfaceGeneration: MutableIntState,
    action: ZapExplorerAction,
) {
    when (action) {
        // Closing only hides the explorer. Focus and scope stay in the session.
        ZapExplorerAction.Close -> setZapExplorerOpen(zapExplorerOpenState, false)
        is ZapExplorerAction.Focus -> session.focus(action.id)
        is ZapExplorerAction.Scope -> session.scope(action.scope)
        is ZapExplorerAction.Submit -> submitZap(
            presenter,
            session,
            scope,
            zapJobs,
            playbackScreenState,
            autoHide,
            playerController,
            zapExplorerOpenState,
            playbackJobState,
            overlayVisibleState,
            surfaceFocusRequestedState,
            overlayFocusRequestedState,
            zapSurfaceGeneration,
            action.command,
        )
    }
}

private fun reloadLive(
    scope: CoroutineScope,
    presenter: PlaybackPresenter,
    liveCatalogPresenter: LiveCatalogPresenter,
    playbackScreenState: MutableState<PlaybackScreen?>,
    liveCatalogScreenState: MutableState<LiveCatalogScreen?>,
) {
    scope.launch {
        // The catalog reload finishes before playback restarts, both in one coroutine.
        liveCatalogScreenState.value = liveCatalogPresenter.reload()
        playbackScreenState.value = presenter.restart()
    }
}

// Names of the provider's original live categories, keyed by category id.
private fun originalCategoryNames(
    presenter: LiveCatalogPresenter,
    loaded: LiveCatalogScreen.Loaded,
): Map<LiveCategoryId, String> =
    (presenter.originalCategories(loaded.connectionId) ?: emptyList()).associate { row -> row.id to row.name }

private fun onGuideEarlier(
    scope: CoroutineScope,
    presenter: LiveGuidePresenter,
    guideScreenState: MutableState<LiveGuideScreen?>,
) {
    // Guide requests keep no job, so overlapping presses are not cancelled and whichever finishes
    // last sets the screen.
    scope.launch {
        guideScreenState.value = presenter.earlier()
    }
}

private fun onGuideLater(
    scope: CoroutineScope,
    presenter: LiveGuidePresenter,
    guideScreenState: MutableState<LiveGuideScreen?>,
) {
    scope.launch {
        guideScreenState.value = presenter.later()
    }
}

private fun onGuideNow(
    scope: CoroutineScope,
    presenter: LiveGuidePresenter,
    guideScreenState: MutableState<LiveGuideScreen?>,
) {
    scope.launch {
        guideScreenState.value = presenter.now()
    }
}

private fun onGuidePreviousDay(
    scope: CoroutineScope,
    presenter: LiveGuidePresenter,
    guideScreenState: MutableState<LiveGuideScreen?>,
) {
    scope.launch {
        guideScreenState.value = presenter.previousDay()
    }
}

private fun onGuideNextDay(
    scope: CoroutineScope,
    presenter: LiveGuidePresenter,
    guideScreenState: MutableState<LiveGuideScreen?>,
) {
    scope.launch {
        guideScreenState.value = presenter.nextDay()
    }
}

private fun startVodPlayback(
    presenter: VodPlaybackPresenter,
    coroutineScope: CoroutineScope,
    vodConnectionIdState: MutableState<ConnectionId?>,
    vodMovieDetailsScreenState: MutableState<VodMovieDetailsScreen?>,
    vodPlaybackJobState: MutableState<Job?>,
    vodPlaybackScreenState: MutableState<PlaybackScreen?>,
    start: VodPlaybackStart,
) {
    val connectionId = vodConnectionId(vodConnectionIdState)
    val loaded = vodMovieDetailsScreen(
        vodMovieDetailsScreenState,
    ) as? VodMovieDetailsScreen.Loaded
    val details = loaded?.details
    // Missing connection, details that are not Loaded, or a refused canPlay make this a no-op, and
    // the current playback is kept.
    if (connectionId != null && details != null && presenter.canPlay(details)) {
        // The old job is cancelled and the presenter closed before the new play starts, so only
        // this play writes the playback screen.
        vodPlaybackJob(vodPlaybackJobState)?.cancel()
        presenter.close()
        setVodPlaybackJob(
            vodPlaybackJobState,
            coroutineScope.launch {
                vodPlaybackScreenState.value = presenter.play(connectionId, details, start, loaded)
            },
        )
    }
}

private fun startSeriesEpisodePlayback(
    presenter: SeriesPlaybackPresenter,
    coroutineScope: CoroutineScope,
    selectedConnectionIdState: MutableState<ConnectionId?>,
    seriesDetailsScreenState: MutableState<SeriesDetailsScreen?>,
    seriesDetailsSnapshotState: MutableState<SeriesDetailsSnapshot?>,
    seriesPlaybackJobState: MutableState<Job?>,
    seriesPlaybackScreenState: MutableState<PlaybackScreen?>,
    episode: SeriesEpisode,
    start: SeriesEpisodePlaybackStart,
    snapshot: SeriesDetailsSnapshot,
) {
    val connectionId = selectedConnectionId(selectedConnectionIdState)
    val loaded = seriesDetailsScreen(seriesDetailsScreenState) as? SeriesDetailsScreen.Loaded
    if (connectionId != null && loaded != null && presenter.canPlay(episode)) {
        // The details snapshot is stored only when playback actually starts.
        setSeriesDetailsSnapshot(seriesDetailsSnapshotState, snapshot)
        // As with movies, the running job is cancelled and the presenter closed before the new
        // episode plays.
        seriesPlaybackJob(seriesPlaybackJobState)?.cancel()
        presenter.close()
        setSeriesPlaybackJob(
            seriesPlaybackJobState,
            coroutineScope.launch {
                seriesPlaybackScreenState.value = presenter.play(connectionId, loaded, episode, start)
            },
        )
    }
}

// Opens movie details after the parental check; the open is dropped if the catalog screen
// changed or details are already shown by then.
private fun openMovieDetails(
    presenter: MoviesPresenter,
    moviesScreenState: MutableState<MoviesScreen?>,
    vodMovieDetailsScreenState: MutableState<VodMovieDetailsScreen?>,
    detailsPresenter: VodMovieDetailsPresenter,
    scope: CoroutineScope,
    detailsOriginState: MutableState<DetailsOrigin>,
    vodConnectionIdState: MutableState<ConnectionId?>,
    moviesSnapshotState: MutableState<MoviesCatalogSnapshot?>,
    moviesRequestIdState: MutableIntState,
    vodDetailsJobState: MutableState<Job?>,
    parentalPromptState: MutableIntState,
    access: ParentalCatalogAccess,
    movie: VodMovie,
    snapshot: MoviesCatalogSnapshot,
) {
    val loaded = moviesScreen(moviesScreenState) as? MoviesScreen.Loaded
    // A pending projection blocks opening, as does a screen the presenter will not present.
    if (loaded != null && !loaded.projectionPending && presenter.canPresent(loaded)) {
        openWhenAllowed(
            scope,
            parentalPromptState,
            access,
            loaded.connectionId,
            ParentalContentRef(CategoryCatalog.Movies, movie.id),
            {
                // This check runs after the parental check, which may have prompted. The catalog
                // must still be this exact Loaded instance, and no details screen may have opened
                // meanwhile.
                moviesScreen(moviesScreenState) === loaded && vodMovieDetailsScreen(vodMovieDetailsScreenState) == null
            },
            {
                setDetailsOrigin(detailsOriginState, DetailsOrigin.Catalog)
                setVodConnectionId(vodConnectionIdState, loaded.connectionId)
                setMoviesSnapshot(moviesSnapshotState, snapshot)
                // The request id is bumped before loading starts. For example, going from 4 to 5
                // makes a load still running for 4 drop its result when it finishes.
                setMoviesRequestId(moviesRequestIdState, moviesRequestId(moviesRequestIdState) + 1)
                // The earlier details load is cancelled and the presenter closed before the
                // Loading screen replaces it.
                vodDetailsJob(vodDetailsJobState)?.cancel()
                detailsPresenter.close()
                // Loading shows the movie's id, name and poster from the catalog row until the
                // full details arrive.
                setVodMovieDetailsScreen(
                    vodMovieDetailsScreenState,
                    VodMovieDetailsScreen.Loading(movie.id, movie.name, movie.posterUrl, null),
                )
                val requestId = moviesRequestId(moviesRequestIdState)
                setVodDetailsJob(
                    vodDetailsJobState,
                    scope.launch {
                        val screen = detailsPresenter.load(loaded.connectionId, movie)
                        // A newer details request replaces this one.
                        if (moviesRequestId(moviesRequestIdState) == requestId) {
                            setVodMovieDetailsScreen(vodMovieDetailsScreenState, screen)
                        }
                    },
                )
            },
        )
    }
}
