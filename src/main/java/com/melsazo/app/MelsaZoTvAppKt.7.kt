package com.melsazo.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.home.HomeNavigationTarget
import com.melsazo.app.shared.presentation.home.HomeShortcut
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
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
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Opens content only after the parental check passes, and only for the newest action. Starting a
 * new action makes every earlier pending one give up without opening anything.
 */
private fun openWhenAllowed(
    scope: CoroutineScope,
    actionGeneration: MutableIntState,
    parentalCatalogAccess: ParentalCatalogAccess,
    connectionId: ConnectionId,
    content: ParentalContentRef,
    canStillOpen: () -> Boolean,
    open: () -> Unit,
) {
    // The counter is raised before the coroutine starts, so a check that is still pending from an
    // older call already sees a mismatch. For example, tap A sets 1 and tap B sets 2. When A's
    // permit returns, 1 != 2, so A never opens.
    val generation = actionGeneration.intValue + 1
    actionGeneration.intValue = generation
    scope.launch {
        // A null permit ends the action with nothing opened. The generation has still advanced, so
        // older pending actions are cancelled too. Because && short-circuits, confirm() runs only
        // after the generation and canStillOpen checks pass.
        val confirm = parentalCatalogAccess.permit(connectionId = connectionId, content = content) ?: return@launch
        // Opens only if no newer action was started and the target is still valid.
        if (generation == actionGeneration.intValue && canStillOpen() && confirm()) {
            open()
        }
    }
}

/**
 * Sends a home selection to its section or item. Section shortcuts open at once. Single channels,
 * movies and series go through openWhenAllowed and share actionNumber, so only the latest of these
 * item opens can finish.
 */
private fun openHomeTarget(
    homeState: MutableState<HomeState>,
    liveEpgCoordinator: LiveEpgCoordinator,
    scope: CoroutineScope,
    liveZapSession: LiveZapSession,
    playerOverlayController: OverlayAutoHideController,
    androidPlayerController: AndroidPlayerController,
    playbackPresenter: PlaybackPresenter,
    playbackObservationSupervisor: CompletableJob,
    isHomeScreenVisible: MutableState<Boolean>,
    liveCatalogActionGeneration: MutableState<Int?>,
    playbackStateRestoreJob: MutableState<Job?>,
    livePlaybackScreen: MutableState<PlaybackScreen>,
    liveTvPlaybackMode: MutableState<LiveTvPlaybackMode?>,
    isLiveTvScreenVisible: MutableState<Boolean>,
    liveTvCatalogSnapshot: MutableState<LiveTvCatalogSnapshot?>,
    lastLiveTvChannelId: MutableState<LiveChannelId?>,
    liveTvEpgSnapshot: MutableState<LiveEpgSnapshot?>,
    liveTvEpgRetryJob: MutableState<Job?>,
    liveCatalogPresenter: LiveCatalogPresenter,
    context: Context,
    liveCatalogScreen: MutableState<LiveCatalogScreen?>,
    parentalCatalogAccess: ParentalCatalogAccess,
    liveCollectionsCache: MutableState<ForgeCollectionsLiveCache?>,
    livePlaybackStateJob: MutableState<Job?>,
    guideScrollPosition: MutableState<GuideScrollSnapshot?>,
    liveGuideState: MutableState<LiveGuideUiState?>,
    liveGuidePresenter: LiveGuidePresenter,
    liveTvEpgSelectedDay: MutableState<String?>,
    liveCategoryCatalogSelection: MutableState<Pair<CategoryCatalog, String>?>,
    liveEpgJob: MutableState<Job?>,
    isLiveGuideShown: MutableState<Boolean>,
    moviesPresenter: MoviesPresenter,
    movieDetailsPresenter: VodMovieDetailsPresenter,
    movieDetailsGeneration: MutableIntState,
    movieDetailsJob: MutableState<Job?>,
    movieDetailsScreen: MutableState<VodMovieDetailsScreen?>,
    movieDetailsConnectionId: MutableState<ConnectionId?>,
    detailsOrigin: MutableState<DetailsOrigin>,
    movieCatalogSnapshot: MutableState<MoviesCatalogSnapshot?>,
    movieGeneration: MutableIntState,
    movieSyncJob: MutableState<Job?>,
    retainedMovieScreen: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>,
    movieScreen: MutableState<MoviesScreen?>,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesPresenter: SeriesPresenter,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    seriesEpisodePlaybackInteractionJob: MutableState<Job?>,
    seriesEpisodePlaybackScreen: MutableState<SeriesPlaybackScreen?>,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    seriesScreen: MutableState<SeriesScreen?>,
    seriesDetailsGeneration: MutableIntState,
    seriesDetailsJob: MutableState<Job?>,
    seriesDetailsCache: MutableState<SeriesDetailsSnapshot?>,
    seriesDetailsConnectionId: MutableState<ConnectionId?>,
    seriesGeneration: MutableIntState,
    seriesSyncJob: MutableState<Job?>,
    retainedSeriesScreen: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>,
    seriesCatalogSnapshot: MutableState<SeriesCatalogSnapshot?>,
    seriesEpisodePlaybackOrigin: MutableState<DetailsOrigin>,
    isHomeVisible: MutableState<Boolean>,
    isOverlayShown: MutableState<Boolean>,
    actionNumber: MutableIntState,
    currentHome: HomeState.Ready,
    target: HomeNavigationTarget,
) {
    // The home state is captured when the target is sent. The check below compares by identity
    // (===), so any replaced HomeState, even an equal one, makes a pending open stale.
    val capturedHome = homeState.value
    // A delayed open still applies only if four things hold: the same home state is current, home
    // is visible, no overlay is shown, and the parental control is still on this home's
    // connection. If the connection changes while the permit is pending, nothing opens.
    fun currentHomeTarget(): Boolean =
        homeState.value === capturedHome &&
            isHomeVisible.value &&
            !isOverlayShown.value &&
            currentHome.connectionId == parentalCatalogAccess.control.changes.value.connectionId

    // Series details are not opened over a details screen that is already showing.
    fun currentSeriesTarget(): Boolean = currentHomeTarget() && seriesDetailsScreen.value == null

    // The live section is not opened again while a live catalog screen is already up.
    fun currentLiveTarget(): Boolean = currentHomeTarget() && liveCatalogScreen.value == null

    // Section shortcuts skip openWhenAllowed and leave actionNumber as it is. Only the item
    // targets below are parental-checked and counted as actions.
    when (target) {
        is HomeNavigationTarget.Section ->
            when (target.shortcut) {
                HomeShortcut.LiveTv ->
                    openLiveSection(
                        liveEpgCoordinator = liveEpgCoordinator,
                        scope = scope,
                        liveZapSession = liveZapSession,
                        playerOverlayController = playerOverlayController,
                        androidPlayerController = androidPlayerController,
                        playbackPresenter = playbackPresenter,
                        playbackObservationSupervisor = playbackObservationSupervisor,
                        isHomeScreenVisible = isHomeScreenVisible,
                        liveCatalogActionGeneration = liveCatalogActionGeneration,
                        playbackStateRestoreJob = playbackStateRestoreJob,
                        livePlaybackScreen = livePlaybackScreen,
                        liveTvPlaybackMode = liveTvPlaybackMode,
                        isLiveTvScreenVisible = isLiveTvScreenVisible,
                        liveTvCatalogSnapshot = liveTvCatalogSnapshot,
                        lastLiveTvChannelId = lastLiveTvChannelId,
                        liveTvEpgSnapshot = liveTvEpgSnapshot,
                        liveTvEpgRetryJob = liveTvEpgRetryJob,
                        liveCatalogPresenter = liveCatalogPresenter,
                        context = context,
                        liveCatalogScreen = liveCatalogScreen,
                        parentalCatalogAccess = parentalCatalogAccess,
                        liveCollectionsCache = liveCollectionsCache,
                        livePlaybackStateJob = livePlaybackStateJob,
                        guideScrollPosition = guideScrollPosition,
                        liveGuideState = liveGuideState,
                        liveGuidePresenter = liveGuidePresenter,
                        liveTvEpgSelectedDay = liveTvEpgSelectedDay,
                        liveCategoryCatalogSelection = liveCategoryCatalogSelection,
                        liveEpgJob = liveEpgJob,
                        isLiveGuideShown = isLiveGuideShown,
                        connectionId = currentHome.connectionId,
                    )
                HomeShortcut.Movies ->
                    openMoviesSection(
                        moviesPresenter = moviesPresenter,
                        scope = scope,
                        movieDetailsPresenter = movieDetailsPresenter,
                        movieDetailsGeneration = movieDetailsGeneration,
                        movieDetailsJob = movieDetailsJob,
                        movieDetailsScreen = movieDetailsScreen,
                        movieDetailsConnectionId = movieDetailsConnectionId,
                        detailsOrigin = detailsOrigin,
                        movieCatalogSnapshot = movieCatalogSnapshot,
                        movieGeneration = movieGeneration,
                        movieSyncJob = movieSyncJob,
                        retainedMovieScreen = retainedMovieScreen,
                        movieScreen = movieScreen,
                        connectionId = currentHome.connectionId,
                        retainedConnectionName = currentHome.connectionName,
                    )
                HomeShortcut.Series ->
                    openSeriesSection(
                        scope = scope,
                        seriesDetailsPresenter = seriesDetailsPresenter,
                        seriesPresenter = seriesPresenter,
                        liveCategoryCatalogSelection = liveCategoryCatalogSelection,
                        androidPlayerController = androidPlayerController,
                        playerOverlayController = playerOverlayController,
                        seriesPlaybackPresenter = seriesPlaybackPresenter,
                        seriesEpisodePlaybackInteractionJob = seriesEpisodePlaybackInteractionJob,
                        seriesEpisodePlaybackScreen = seriesEpisodePlaybackScreen,
                        seriesDetailsScreen = seriesDetailsScreen,
                        seriesScreen = seriesScreen,
                        seriesDetailsGeneration = seriesDetailsGeneration,
                        seriesDetailsJob = seriesDetailsJob,
                        seriesDetailsCache = seriesDetailsCache,
                        seriesDetailsConnectionId = seriesDetailsConnectionId,
                        seriesGeneration = seriesGeneration,
                        seriesSyncJob = seriesSyncJob,
                        retainedSeriesScreen = retainedSeriesScreen,
                        seriesCatalogSnapshot = seriesCatalogSnapshot,
                        seriesEpisodePlaybackOrigin = seriesEpisodePlaybackOrigin,
                        connectionId = currentHome.connectionId,
                        retainedConnectionName = currentHome.connectionName,
                    )
            }
        is HomeNavigationTarget.LiveChannel ->
            openWhenAllowed(
                scope = scope,
                actionGeneration = actionNumber,
                parentalCatalogAccess = parentalCatalogAccess,
                connectionId = currentHome.connectionId,
                content = ParentalContentRef(catalog = CategoryCatalog.Live, contentId = target.channelId),
                canStillOpen = { currentLiveTarget() },
                open = {
                    openLiveSection(
                        liveEpgCoordinator = liveEpgCoordinator,
                        scope = scope,
                        liveZapSession = liveZapSession,
                        playerOverlayController = playerOverlayController,
                        androidPlayerController = androidPlayerController,
                        playbackPresenter = playbackPresenter,
                        playbackObservationSupervisor = playbackObservationSupervisor,
                        isHomeScreenVisible = isHomeScreenVisible,
                        liveCatalogActionGeneration = liveCatalogActionGeneration,
                        playbackStateRestoreJob = playbackStateRestoreJob,
                        livePlaybackScreen = livePlaybackScreen,
                        liveTvPlaybackMode = liveTvPlaybackMode,
                        isLiveTvScreenVisible = isLiveTvScreenVisible,
                        liveTvCatalogSnapshot = liveTvCatalogSnapshot,
                        lastLiveTvChannelId = lastLiveTvChannelId,
                        liveTvEpgSnapshot = liveTvEpgSnapshot,
                        liveTvEpgRetryJob = liveTvEpgRetryJob,
                        liveCatalogPresenter = liveCatalogPresenter,
                        context = context,
                        liveCatalogScreen = liveCatalogScreen,
                        parentalCatalogAccess = parentalCatalogAccess,
                        liveCollectionsCache = liveCollectionsCache,
                        livePlaybackStateJob = livePlaybackStateJob,
                        guideScrollPosition = guideScrollPosition,
                        liveGuideState = liveGuideState,
                        liveGuidePresenter = liveGuidePresenter,
                        liveTvEpgSelectedDay = liveTvEpgSelectedDay,
                        liveCategoryCatalogSelection = liveCategoryCatalogSelection,
                        liveEpgJob = liveEpgJob,
                        isLiveGuideShown = isLiveGuideShown,
                        connectionId = currentHome.connectionId,
                        immediateChannelId = target.channelId,
                    )
                },
            )
        is HomeNavigationTarget.MovieDetails ->
            openWhenAllowed(
                scope = scope,
                actionGeneration = actionNumber,
                parentalCatalogAccess = parentalCatalogAccess,
                connectionId = currentHome.connectionId,
                content = ParentalContentRef(catalog = CategoryCatalog.Movies, contentId = target.movieId),
                canStillOpen = { currentHomeTarget() && movieDetailsScreen.value == null },
                open = {
                    openMovieDetailsFromHome(
                        scope = scope,
                        movieDetailsPresenter = movieDetailsPresenter,
                        movieDetailsGeneration = movieDetailsGeneration,
                        movieDetailsJob = movieDetailsJob,
                        movieDetailsScreen = movieDetailsScreen,
                        movieDetailsConnectionId = movieDetailsConnectionId,
                        detailsOrigin = detailsOrigin,
                        connectionId = currentHome.connectionId,
                        target = target,
                    )
                },
            )
        is HomeNavigationTarget.SeriesDetails ->
            openWhenAllowed(
                scope = scope,
                actionGeneration = actionNumber,
                parentalCatalogAccess = parentalCatalogAccess,
                connectionId = currentHome.connectionId,
                content = ParentalContentRef(catalog = CategoryCatalog.Series, contentId = target.seriesId),
                canStillOpen = { currentSeriesTarget() },
                open = {
                    openSeriesDetailsFromHome(
                        scope = scope,
                        seriesDetailsPresenter = seriesDetailsPresenter,
                        androidPlayerController = androidPlayerController,
                        playerOverlayController = playerOverlayController,
                        seriesPlaybackPresenter = seriesPlaybackPresenter,
                        seriesEpisodePlaybackInteractionJob = seriesEpisodePlaybackInteractionJob,
                        seriesEpisodePlaybackScreen = seriesEpisodePlaybackScreen,
                        seriesPresenter = seriesPresenter,
                        seriesDetailsScreen = seriesDetailsScreen,
                        seriesScreen = seriesScreen,
                        seriesDetailsGeneration = seriesDetailsGeneration,
                        seriesDetailsJob = seriesDetailsJob,
                        seriesDetailsCache = seriesDetailsCache,
                        seriesDetailsConnectionId = seriesDetailsConnectionId,
                        detailsOrigin = seriesEpisodePlaybackOrigin,
                        connectionId = currentHome.connectionId,
                        target = target,
                    )
                },
            )
    }
}

/**
 * Opens movie details from collections. A Loading screen holding the initial title shows at once,
 * and the loaded screen replaces it only if no newer open or close happened in the meantime.
 */
private fun openMovieDetailsFromCollections(
    scope: CoroutineScope,
    presenter: VodMovieDetailsPresenter,
    generation: MutableIntState,
    movieDetailsJob: MutableState<Job?>,
    movieDetailsScreen: MutableState<VodMovieDetailsScreen?>,
    movieDetailsConnectionId: MutableState<ConnectionId?>,
    detailsOrigin: MutableState<DetailsOrigin>,
    connectionId: ConnectionId,
    categoryId: String,
    movieId: String,
    initialTitle: String,
) {
    // This runs before the new origin, connection and Loading screen are written. Anything it
    // resets applies to the previous details, not to the ones set below.
    closeMovieDetails(
        presenter = presenter,
        generation = generation,
        movieDetailsJob = movieDetailsJob,
        movieDetailsScreen = movieDetailsScreen,
        movieDetailsConnectionId = movieDetailsConnectionId,
    )
    // The origin is recorded as Collections so code reading detailsOrigin can tell these details
    // were opened from collections rather than from home.
    detailsOrigin.value = DetailsOrigin.Collections
    movieDetailsConnectionId.value = connectionId
    val request = VodMovieDetailsRequest(categoryId = categoryId, movieId = movieId, initialTitle = initialTitle)
    // The Loading state reuses the request's ids and title, so the screen has a title to show
    // before the presenter answers.
    movieDetailsScreen.value =
        VodMovieDetailsScreen.Loading(
            categoryId = categoryId,
            movieId = movieId,
            initialTitle = initialTitle,
        )
    // The generation is raised after closeMovieDetails and captured for this open. For example, 4
    // becomes 5 here. If another open or close moves it to 6 before presenter.open returns, this
    // result is dropped.
    generation.intValue = generation.intValue + 1
    val openGeneration = generation.intValue
    movieDetailsJob.value =
        scope.launch {
            val screen = presenter.open(connectionId, request)
            // A late result from an older open cannot replace newer details. A null screen is not
            // applied, so the current screen stays as it is.
            if (openGeneration == generation.intValue && screen != null) {
                movieDetailsScreen.value = screen
            }
        }
}
