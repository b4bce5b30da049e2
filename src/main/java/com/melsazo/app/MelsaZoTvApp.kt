package com.melsazo.app

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.tv.material3.MaterialTheme
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.settings.ForgeGeneralPreferencesRepository
import com.melsazo.app.settings.ForgeSettingsSectionId
import com.melsazo.app.shared.android.storage.AndroidStartupDiagnostics
import com.melsazo.app.shared.catalog.live.LiveChannel
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.meta.MediaMetadataEnrichmentCoordinator
import com.melsazo.app.shared.catalog.meta.MediaMetadataStore
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideScreen
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.playback.zapping.zapAuthorizer
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryPreferencesRepository
import com.melsazo.app.shared.preferences.collections.CollectionsRepository
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomeItemMeta
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.home.enrichedWith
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
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen
import com.melsazo.app.shared.updates.UpdateManifest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun detailsBackDestination(origin: DetailsOrigin): DetailsBackDestination = when (origin) {
    DetailsOrigin.Home -> DetailsBackDestination.Home
    DetailsOrigin.Catalog -> DetailsBackDestination.Catalog
    DetailsOrigin.Collections -> DetailsBackDestination.Collections
}

/**
 * A local data warning takes precedence over emptiness. Ready counts as empty only when both
 * continue-watching and recently-watched are empty.
 */
private fun recordHomeResult(state: HomeState) {
    val event = when (state) {
        HomeState.Loading -> AndroidStartupDiagnostics.Event.HomeLoading
        HomeState.NoActiveConnection -> AndroidStartupDiagnostics.Event.HomeNoConnection
        HomeState.LocalFailure -> AndroidStartupDiagnostics.Event.HomeFailure
        is HomeState.Ready -> when {
            state.localDataWarning -> AndroidStartupDiagnostics.Event.HomeReadyWarning
            state.continueWatching.isEmpty() && state.recentlyWatched.isEmpty() ->
                AndroidStartupDiagnostics.Event.HomeReadyEmpty
            else -> AndroidStartupDiagnostics.Event.HomeReady
        }
    }
    AndroidStartupDiagnostics.record(event)
}

@Composable
fun MelsaZoTvApp(
    presenter: ConnectionPresenter,
    homePresenter: HomePresenter,
    catalogPresenter: LiveCatalogPresenter,
    playbackPresenter: PlaybackPresenter,
    playerController: AndroidPlayerController,
    epgCoordinator: LiveEpgCoordinator,
    guidePresenter: LiveGuidePresenter,
    moviesPresenter: MoviesPresenter,
    movieDetailsPresenter: VodMovieDetailsPresenter,
    vodPlaybackPresenter: VodPlaybackPresenter,
    seriesPresenter: SeriesPresenter,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    licenseFooterStatus: LicenseFooterStatus,
    trialRemainingText: String?,
    onUnlock: () -> Unit,
    optionalUpdate: UpdateManifest? = null,
    updateDownloadFailureMessage: String? = null,
    onUpdateDownload: (UpdateManifest) -> Unit = {},
    onUpdateLater: (Int) -> Unit = {},
    onHomeInitialized: () -> Unit = {},
    requiredUpdate: UpdateManifest? = null,
    mediaMetadata: MediaMetadataStore? = null,
    metadataEnrichment: MediaMetadataEnrichmentCoordinator? = null,
    categoryPreferences: CategoryPreferencesRepository? = null,
    collectionsRepository: CollectionsRepository? = null,
    parental: ParentalCatalogAccess,
    connectionScope: CoroutineScope,
    onOpenParental: (ForgeParentalControlRoute) -> Unit,
    resolveCatalog: suspend (ConnectionId, CategoryCatalog) -> Unit,
    resolveHomeCatalog: suspend (ConnectionId, CategoryCatalog) -> Unit,
    resumeParentalSettings: Boolean = false,
    epgSearch: TvEpgSearchDeps? = null,
    playerPreferences: PlayerPreferencesRepository? = null,
) {
    val scope = rememberCoroutineScope()
    val overlayAutoHide = remember { OverlayAutoHideController(scope) }
    var connectionScreen by remember { mutableStateOf<ConnectionScreen>(ConnectionScreen.Loading) }
    var liveCatalogScreen by remember { mutableStateOf<LiveCatalogScreen?>(null) }
    var catalogLastFocused by remember { mutableStateOf<LiveChannelId?>(null) }
    var catalogLastFocusedCategory by remember { mutableStateOf<String?>(null) }
    var livePlayback by remember { mutableStateOf<PlaybackScreen?>(null) }
    var selectedChannel by remember { mutableStateOf<LiveChannel?>(null) }
    var liveTvPlaybackMode by remember { mutableStateOf(LiveTvPlaybackMode.None) }
    var vodPlayback by remember { mutableStateOf<VodPlaybackScreen?>(null) }
    var vodPlaybackJob by remember { mutableStateOf<Job?>(null) }
    var seriesPlayback by remember { mutableStateOf<SeriesPlaybackScreen?>(null) }
    var seriesPlaybackJob by remember { mutableStateOf<Job?>(null) }
    var guideScreen by remember { mutableStateOf<LiveGuideScreen?>(null) }
    // Referential equality means any newly assigned screen object notifies readers, even if it
    // equals the old one. Re-reading moviesPresenter.current() therefore always recomposes.
    var moviesScreen by remember { mutableStateOf<MoviesScreen?>(null, referentialEqualityPolicy()) }
    var moviesLastFocused by remember { mutableStateOf<String?>(null) }
    var moviesFocusNonce by remember { mutableIntStateOf(0) }
    // Referential equality means any newly assigned screen object notifies readers, even if it
    // equals the old one. Re-reading seriesPresenter.current() therefore always recomposes.
    var seriesScreen by remember { mutableStateOf<SeriesScreen?>(null, referentialEqualityPolicy()) }
    var seriesLastFocused by remember { mutableStateOf<String?>(null) }
    var seriesFocusNonce by remember { mutableIntStateOf(0) }
    var seriesDetailsScreen by remember { mutableStateOf<SeriesDetailsScreen?>(null) }
    var seriesDetailsLastFocused by remember { mutableStateOf<String?>(null) }
    var seriesDetailsFocusNonce by remember { mutableIntStateOf(0) }
    var seriesLastOpened by remember { mutableStateOf<String?>(null) }
    var seriesDetailsJob by remember { mutableStateOf<Job?>(null) }
    var movieDetailsScreen by remember { mutableStateOf<VodMovieDetailsScreen?>(null) }
    var movieDetailsLastFocused by remember { mutableStateOf<String?>(null) }
    var movieDetailsFocusNonce by remember { mutableIntStateOf(0) }
    var moviesLastOpened by remember { mutableStateOf<String?>(null) }
    var liveOverlayMessage by remember { mutableStateOf<String?>(null) }
    var guideLoading by remember { mutableStateOf(false) }
    var guideSearchQuery by remember { mutableStateOf<String?>(null) }
    var guideJob by remember { mutableStateOf<Job?>(null) }
    var guideFocusNonce by remember { mutableIntStateOf(0) }
    var zapPreviewChannel by remember { mutableStateOf<LiveChannelId?>(null) }
    var epgSnapshot by remember { mutableStateOf<LiveEpgSnapshot?>(null) }
    var rawHomeState by remember { mutableStateOf<HomeState>(HomeState.Loading) }
    var continueWatchingLoaded by remember { mutableStateOf(false) }
    var homeBaseState by remember { mutableStateOf<HomeState>(HomeState.Loading) }
    // Once continueWatchingLoaded turns true it is never reset here. Every later Ready state,
    // including one for another connection, is shown with continueWatchingLoaded = true. Non-Ready
    // states pass through unchanged.
    val homeState by remember {
        derivedStateOf {
            val loaded = homeBaseState
            if (loaded is HomeState.Ready && continueWatchingLoaded) {
                loaded.copy(continueWatchingLoaded = true)
            } else {
                loaded
            }
        }
    }
    var guideReturnChannel by remember { mutableStateOf<LiveChannelId?>(null) }
    var showHome by remember { mutableStateOf(true) }
    // This is saveable, so settings stay open across activity recreation. Its first value follows
    // resumeParentalSettings.
    var showSettings by rememberSaveable { mutableStateOf(resumeParentalSettings) }
    var categoryManagerCatalog by remember { mutableStateOf<CategoryCatalog?>(null) }
    var railReturnDestination by remember { mutableStateOf<ForgeRailDestination?>(null) }
    var pendingParentalResume by remember { mutableStateOf(resumeParentalSettings) }
    var collectionsRoute by remember { mutableStateOf<ForgeCollectionsRoute?>(null) }
    var collectionsLastFocused by remember { mutableStateOf<String?>(null) }
    var collectionsActive by remember { mutableStateOf(false) }
    var collectionPickerTarget by remember { mutableStateOf<Pair<ConnectionId, ForgeCollectionTarget>?>(null) }
    var collectionMessage by remember { mutableStateOf<String?>(null) }
    // Remembered per repository, so the same gateway instance is reused across recompositions. It
    // is null without a repository.
    val collectionsGateway = remember(collectionsRepository) {
        collectionsRepository?.let { repository ->
            val gateway = forgeCollectionsGateway(repository)
            object : ForgeCollectionsGateway by gateway {}
        }
    }
    val membershipGateway = remember(collectionsRepository, mediaMetadata) {
        collectionsRepository?.let { repository ->
            val gateway = forgeCollectionMembershipGateway(repository, mediaMetadata)
            object : ForgeCollectionMembershipGateway by gateway {}
        }
    }
    val categoryGateway = remember(categoryPreferences) {
        categoryPreferences?.let { forgeCategoryPreferencesGateway(it) }
    }
    // Resuming parental settings opens the Library section, otherwise General. Being saveable, the
    // choice persists across activity recreation.
    var settingsSection by rememberSaveable {
        mutableStateOf(
            if (resumeParentalSettings) ForgeSettingsSectionId.Library else ForgeSettingsSectionId.General
        )
    }
    var connectionsFromSettings by remember { mutableStateOf(false) }
    var reopenSettingsConnections by remember { mutableStateOf(false) }
    var screenAwake by remember { mutableStateOf(false) }
    var showExitConfirm by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val generalPreferencesRepository = remember { ForgeGeneralPreferencesRepository.from(context) }
    val generalPreferences by generalPreferencesRepository.preferences.collectAsState()
    val settingsEntryHandle = remember { ForgeSettingsEntryHandle() }
    var settingsMessage by remember { mutableStateOf<String?>(null) }
    var homeLoadJob by remember { mutableStateOf<Job?>(null) }
    var homeLoadGeneration by remember { mutableIntStateOf(0) }
    var clockTick by remember { mutableIntStateOf(0) }
    var railSuppressed by remember { mutableStateOf(false) }
    var parentalPrompt by remember { mutableStateOf<ForgeParentalControlRoute?>(null) }
    var parentalPromptVisible by remember { mutableStateOf(false) }
    var parentalPromptMessage by remember { mutableStateOf<String?>(null) }
    var movieDetailsOrigin by remember { mutableStateOf(DetailsOrigin.Catalog) }
    var seriesDetailsOrigin by remember { mutableStateOf(DetailsOrigin.Catalog) }
    var movieDetailsConnectionId by remember { mutableStateOf<ConnectionId?>(null) }
    var seriesDetailsConnectionId by remember { mutableStateOf<ConnectionId?>(null) }

    // Each increment changes this effect's key, which restarts it. While composed, clockTick
    // therefore advances once every 60 seconds and triggers a recomposition of readers.
    LaunchedEffect(clockTick) {
        delay(60_000L)
        clockTick++
    }

    val zapSession = remember(parental) { LiveZapSession(zapAuthorizer(parental)) }
    // Parent of all live-section jobs so they can be cancelled together.
    val liveJob = remember(scope) { Job(scope.coroutineContext[Job]) }
    var zapInProgress by remember { mutableStateOf(false) }
    var zapBanner by remember { mutableStateOf<LiveChannel?>(null) }
    var zapBannerNonce by remember { mutableIntStateOf(0) }
    val parentalSession by parental.control.changes.collectAsState()
    // This is null until the first read. The settings are re-read each time the parental session
    // changes.
    val parentalSettings by produceState<ParentalControl.Settings?>(null, parentalSession) {
        value = parental.control.settings()
    }
    var liveCatalogGeneration by remember { mutableIntStateOf(0) }
    var moviesLoadJob by remember { mutableStateOf<Job?>(null) }
    var seriesLoadJob by remember { mutableStateOf<Job?>(null) }

    fun refreshHome() {
        homeLoadJob?.cancel()
        // Each call bumps the generation, and a finished load writes its result only if no newer
        // call started since. Cancelling the previous job alone is not enough, because a load that
        // has already returned would still write. If calls 1 and 2 overlap, only generation 2 sets
        // rawHomeState.
        val generation = ++homeLoadGeneration
        homeLoadJob = scope.launch {
            val loaded = homePresenter.load()
            if (generation == homeLoadGeneration) {
                rawHomeState = loaded
            }
        }
    }

    fun returnToHome() {
        showHome = true
        refreshHome()
    }

    fun closeGuide() {
        guideJob?.cancel()
        guideJob = null
        guideLoading = false
        guideReturnChannel = null
        guideScreen = null
        guidePresenter.close()
    }

    fun closeMovieDetails() {
        movieDetailsPresenter.close()
        movieDetailsFocusNonce++
        movieDetailsLastFocused = null
        movieDetailsScreen = null
        movieDetailsConnectionId = null
    }

    // Series playback belongs to the details screen, so it is stopped and cleared before the
    // details presenter is closed.
    fun closeSeriesDetails() {
        seriesPlaybackJob?.cancel()
        seriesPlaybackJob = null
        if (seriesPlayback != null) {
            seriesPlaybackPresenter.close()
            playerController.stop()
            overlayAutoHide.cancel()
            seriesPlayback = null
        }
        seriesDetailsPresenter.close()
        seriesDetailsFocusNonce++
        seriesDetailsLastFocused = null
        seriesDetailsJob?.cancel()
        seriesDetailsJob = null
        seriesDetailsScreen = null
        seriesDetailsConnectionId = null
    }

    // VOD playback and movie details are closed before the list, so no player outlives the movies
    // section.
    fun closeMovies() {
        vodPlaybackJob?.cancel()
        vodPlaybackJob = null
        if (vodPlayback != null) {
            vodPlaybackPresenter.close()
            playerController.stop()
            overlayAutoHide.cancel()
            vodPlayback = null
        }
        closeMovieDetails()
        moviesLoadJob?.cancel()
        moviesLoadJob = null
        moviesPresenter.close()
        moviesFocusNonce++
        moviesLastFocused = null
        moviesLastOpened = null
        moviesScreen = null
        railReturnDestination = null
    }

    // Series details and their playback close first, then the series list state is cleared.
    fun closeSeries() {
        closeSeriesDetails()
        seriesLoadJob?.cancel()
        seriesLoadJob = null
        seriesPresenter.close()
        seriesFocusNonce++
        seriesLastFocused = null
        seriesLastOpened = null
        seriesScreen = null
        railReturnDestination = null
    }

    fun closeCollections() {
        collectionsRoute = null
        collectionsLastFocused = null
        collectionsActive = false
        collectionPickerTarget = null
    }

    // The guide is closed and live child jobs are cancelled before the player stops, so no zap job
    // restarts playback. Ending with returnToHome reloads home.
    fun leaveLiveSection() {
        collectionsActive = false
        closeGuide()
        liveJob.cancelChildren()
        zapSession.reset()
        zapInProgress = false
        zapBanner = null
        zapPreviewChannel = null
        overlayAutoHide.cancel()
        playerController.stop()
        playbackPresenter.close()
        epgCoordinator.close()
        catalogPresenter.close()
        selectedChannel = null
        livePlayback = null
        liveTvPlaybackMode = LiveTvPlaybackMode.None
        catalogLastFocused = null
        catalogLastFocusedCategory = null
        liveCatalogScreen = null
        railReturnDestination = null
        returnToHome()
    }

    // This is true only when home is visible with no settings, update prompt, suppressed rail,
    // overlay screen, playback, or pending playback job.
    fun canResolveHistory(): Boolean =
        requiredUpdate == null && showHome && !showSettings && !railSuppressed &&
            categoryManagerCatalog == null && collectionsRoute == null && liveCatalogScreen == null &&
            catalogLastFocused == null && guideScreen == null && moviesScreen == null && seriesScreen == null &&
            movieDetailsScreen == null && seriesDetailsScreen == null && livePlayback == null &&
            !liveTvPlaybackMode.isFullscreen && vodPlayback == null && seriesPlayback == null &&
            selectedChannel == null && vodPlaybackJob == null && seriesPlaybackJob == null

    // When the parental session changes, any selected live channel the new session may not show is
    // torn down. Bumping liveCatalogGeneration forces zapCategories and zapRows to be recomputed
    // under the new rules. This does nothing when no channel is selected or the session has no
    // connection.
    LaunchedEffect(parental) {
        parental.control.changes.collect { session ->
            val channel = selectedChannel ?: return@collect
            val connectionId = session.connectionId ?: return@collect
            if (!parental.canPresent(connectionId, ParentalContentRef(CategoryCatalog.Live, channel.id.value))) {
                liveJob.cancelChildren()
                zapSession.reset()
                zapInProgress = false
                zapBanner = null
                overlayAutoHide.cancel()
                playerController.stop()
                playbackPresenter.close()
                liveCatalogGeneration++
                selectedChannel = null
                livePlayback = null
                liveTvPlaybackMode = LiveTvPlaybackMode.None
            }
        }
    }

    val loadedCatalog = liveCatalogScreen as? LiveCatalogScreen.Loaded
    val zapCategories = remember(loadedCatalog, liveCatalogGeneration) {
        if (loadedCatalog == null) {
            emptyList()
        } else {
            val connectionId = loadedCatalog.connectionId
            val channels = catalogPresenter.liveChannels().filter { channel ->
                parental.canPresent(connectionId, ParentalContentRef(CategoryCatalog.Live, channel.id.value))
            }
            // Each channel adds 1 to its main category and to every additional category. A channel
            // in "a" with additional ["b"] counts once in both. Only channels the parental session
            // allows are counted, and categories without such channels get 0.
            val channelCounts = mutableMapOf<Any, Int>()
            for (channel in channels) {
                for (categoryId in channel.additionalCategoryIds + channel.categoryId) {
                    channelCounts[categoryId] = (channelCounts[categoryId] ?: 0) + 1
                }
            }
            zapPickableCategories(
                loadedCatalog.categories.map { row -> row.copy(channelCount = channelCounts[row.id] ?: 0) }
            ).filter { row ->
                row.id !in catalogPresenter.zapHiddenCategories(connectionId)
            }
        }
    }
    // The zap session receives the visible categories and the full channel list. It is refreshed
    // on catalog, category, generation, or parental session change.
    LaunchedEffect(loadedCatalog, zapCategories, liveCatalogGeneration, parentalSession) {
        zapSession.update(zapCategories, catalogPresenter.liveChannels())
    }
    // Zap rows limited to channels the current parental session may show.
    val zapRows = remember(zapSession.rows, liveCatalogGeneration, parentalSession) {
        // This is empty whenever the parental session's connection differs from the connection the
        // zap session was built for. Rows from one connection are never filtered with another
        // connection's rules.
        parentalSession.connectionId
            ?.takeIf { connectionId -> connectionId == zapSession.state?.connectionId }
            ?.let { connectionId ->
                zapSession.rows.filterKeys { channelId ->
                    parental.canPresent(connectionId, ParentalContentRef(CategoryCatalog.Live, channelId.value))
                }
            } ?: emptyMap()
    }
    // Runs on first composition and on every nonce bump, clearing the zap banner each time.
    LaunchedEffect(zapBannerNonce) {
        zapBanner = null
    }
    var zapPickerCategory by remember { mutableStateOf<String?>(null) }
    var zapPickerFocusNonce by remember { mutableIntStateOf(0) }

    // Series details and playback are closed on any parental change, because their content may no
    // longer be allowed. The list is re-read only if one was open.
    LaunchedEffect(parental) {
        parental.control.changes.collect {
            if (seriesDetailsScreen != null || seriesPlayback != null) {
                closeSeriesDetails()
            }
            seriesScreen = seriesScreen?.let { seriesPresenter.current() }
        }
    }
    // Pending movie and series loads are cancelled when a presenter or the scope changes, or this
    // leaves composition.
    DisposableEffect(moviesPresenter, seriesPresenter, scope) {
        onDispose {
            moviesLoadJob?.cancel()
            seriesLoadJob?.cancel()
        }
    }
    // Open movie and series lists are re-read after a parental change. Closed lists stay null.
    LaunchedEffect(parental) {
        parental.control.changes.collect {
            moviesScreen = moviesScreen?.let { moviesPresenter.current() }
            seriesScreen = seriesScreen?.let { seriesPresenter.current() }
        }
    }
    // A loaded list the presenter can no longer present is shown as Loading, not as stale content.
    // A list still loading items is shown as is.
    val currentMoviesScreen = moviesScreen
    val visibleMoviesScreen =
        if (currentMoviesScreen is MoviesScreen.Loaded && !currentMoviesScreen.loadingMovies &&
            !moviesPresenter.canPresent(currentMoviesScreen)
        ) {
            MoviesScreen.Loading(currentMoviesScreen.connectionName)
        } else {
            currentMoviesScreen
        }
    val currentSeriesScreen = seriesScreen
    val visibleSeriesScreen =
        if (currentSeriesScreen is SeriesScreen.Loaded && !currentSeriesScreen.loadingSeries &&
            !seriesPresenter.canPresent(currentSeriesScreen)
        ) {
            SeriesScreen.Loading(currentSeriesScreen.connectionName)
        } else {
            currentSeriesScreen
        }
    // On leaving composition, the home load is cancelled, the player stops, and every presenter is
    // closed.
    DisposableEffect(Unit) {
        onDispose {
            homeLoadJob?.cancel()
            selectedChannel = null
            overlayAutoHide.cancel()
            playerController.stop()
            playbackPresenter.close()
            vodPlaybackPresenter.close()
            seriesPlaybackPresenter.close()
            catalogPresenter.close()
            epgCoordinator.close()
            guidePresenter.close()
            moviesPresenter.close()
            movieDetailsPresenter.close()
            seriesPresenter.close()
            seriesDetailsPresenter.close()
        }
    }

    // The guide is re-read together with the live catalog so both use the same category
    // preferences. Observation is keyed on the loaded catalog's connection and is null until the
    // catalog loads.
    ObserveCategoryPreferences(
        categoryPreferences,
        (liveCatalogScreen as? LiveCatalogScreen.Loaded)?.connectionId,
        CategoryCatalog.Live,
    ) { preferences, _ ->
        liveCatalogScreen = catalogPresenter.applyCategoryPreferences(preferences)
        guideScreen = guideScreen?.let { guidePresenter.current() }
    }
    // The guide is re-read whenever the EPG snapshot's update time changes. It stays null if
    // closed.
    LaunchedEffect(epgSnapshot?.lastUpdatedMillis) {
        guideScreen = guideScreen?.let { guidePresenter.current() }
    }
    ObserveCategoryPreferences(
        categoryPreferences,
        (moviesScreen as? MoviesScreen.Loaded)?.connectionId,
        CategoryCatalog.Movies,
    ) { preferences, _ ->
        moviesScreen = moviesPresenter.applyCategoryPreferences(preferences)
    }
    ObserveCategoryPreferences(
        categoryPreferences,
        (seriesScreen as? SeriesScreen.Loaded)?.connectionId,
        CategoryCatalog.Series,
    ) { preferences, _ ->
        seriesScreen = seriesPresenter.applyCategoryPreferences(preferences)
    }

    // Connections load before home. The join keeps this effect waiting until the first home load
    // finishes.
    LaunchedEffect(Unit) {
        connectionScreen = presenter.load()
        refreshHome()
        homeLoadJob?.join()
    }
    // homeBaseState is always the parental-filtered form of rawHomeState. It is recomputed when
    // either the raw state or the parental access changes.
    LaunchedEffect(rawHomeState, parental) {
        homeBaseState = parental.filterHome(rawHomeState)
    }
    val currentCanResolveHistory by rememberUpdatedState(::canResolveHistory)
    val currentResolveHomeCatalog by rememberUpdatedState(resolveHomeCatalog)
    // Home catalogs are resolved again only when the home screen is the sole thing shown. The
    // rememberUpdatedState values let this long-lived collector use the latest check and callback
    // without restarting. The flag is set only after both the Movies and the Series resolve
    // return.
    LaunchedEffect(parental) {
        parental.control.changes.collect { session ->
            val ready = rawHomeState as? HomeState.Ready ?: return@collect
            if (!currentCanResolveHistory()) return@collect
            currentResolveHomeCatalog(ready.connectionId, CategoryCatalog.Movies)
            currentResolveHomeCatalog(ready.connectionId, CategoryCatalog.Series)
            continueWatchingLoaded = true
        }
    }
    // The value is set only while home is visible and Ready. Otherwise the previous map is kept,
    // not cleared.
    val localHomeMeta by produceState(emptyMap<String, HomeItemMeta>(), homeState, showHome) {
        val ready = homeState as? HomeState.Ready
        if (mediaMetadata != null && ready != null && showHome) {
            value = mediaMetadata.homeMeta(ready)
        }
    }
    var cinematicFocusedKey by remember { mutableStateOf<String?>(null) }
    var enrichedMeta by remember { mutableStateOf<Triple<ConnectionId, String, CachedMediaMetadata>?>(null) }
    val enrichmentTarget = remember(homeState, cinematicFocusedKey, showHome) {
        (homeState as? HomeState.Ready)
            ?.takeIf { showHome }
            ?.let { ready -> cinematicHomeEnrichmentTarget(ready, cinematicFocusedKey) }
    }
    LaunchedEffect(enrichmentTarget, metadataEnrichment) {
        if (enrichmentTarget != null && metadataEnrichment != null) {
            enrichedMeta = metadataEnrichment.enrich(enrichmentTarget)
        }
    }
    // Enriched metadata is merged only when it was fetched for the current home connection. A
    // result left over from another connection is ignored rather than applied to matching keys.
    val homeMeta = remember(localHomeMeta, enrichedMeta, homeState) {
        val enriched = enrichedMeta
        val ready = homeState as? HomeState.Ready
        if (enriched != null && ready != null && enriched.first == ready.connectionId) {
            localHomeMeta + (enriched.second to localHomeMeta[enriched.second].enrichedWith(enriched.third))
        } else {
            localHomeMeta
        }
    }
    // Metadata enrichment pauses during any live, VOD, or series playback.
    val playbackActive = livePlayback != null || vodPlayback != null || seriesPlayback != null
    LaunchedEffect(playbackActive, metadataEnrichment) {
        metadataEnrichment?.setPaused(playbackActive)
    }
    val currentOnHomeInitialized by rememberUpdatedState(onHomeInitialized)
    // Keyed on the boolean, so this fires when home first leaves Loading. It fires again only if
    // home goes back to Loading and leaves it again.
    LaunchedEffect(homeState != HomeState.Loading) {
        if (homeState != HomeState.Loading) {
            recordHomeResult(homeState)
            currentOnHomeInitialized()
        }
    }

    // The collection presentation receives only data for the current home connection. Movies and
    // series are passed only if their presenter can present them.
    val homeConnectionId = (homeState as? HomeState.Ready)?.connectionId
    if (collectionsRepository != null && homeConnectionId != null) {
        val loadedMovies = (moviesScreen as? MoviesScreen.Loaded)
            ?.takeIf { it.connectionId == homeConnectionId }
            ?.takeIf { moviesPresenter.canPresent(it) }
            ?.let { moviesPresenter.loadedMovies(homeConnectionId) }
        val loadedSeries = (seriesScreen as? SeriesScreen.Loaded)
            ?.takeIf { it.connectionId == homeConnectionId }
            ?.takeIf { seriesPresenter.canPresent(it) }
            ?.let { seriesPresenter.loadedSeries(homeConnectionId) }
        val liveChannels = (liveCatalogScreen as? LiveCatalogScreen.Loaded)
            ?.takeIf { it.connectionId == homeConnectionId }
            ?.let { catalogPresenter.liveChannels() }
        val movieDetails = (movieDetailsScreen as? VodMovieDetailsScreen.Loaded)
            ?.takeIf { movieDetailsConnectionId == homeConnectionId }
            ?.details
        val seriesDetails = (seriesDetailsScreen as? SeriesDetailsScreen.Loaded)
            ?.takeIf { seriesDetailsConnectionId == homeConnectionId }
            ?.details
        ObserveForgeCollectionPresentation(
            collectionsRepository,
            homeConnectionId,
            mediaMetadata,
            loadedMovies,
            loadedSeries,
            liveChannels,
            movieDetails,
            seriesDetails,
        )
    }
    // A collections route for another connection, or any route when home has no connection, is
    // dropped together with its focus and picker state.
    LaunchedEffect(homeConnectionId) {
        if (collectionsRoute?.belongsTo(homeConnectionId) != true) {
            collectionsRoute = null
            collectionsLastFocused = null
            collectionsActive = false
            collectionPickerTarget = null
        }
    }
    // The route is hidden, though kept, while no gateway exists, its connection is not home's, or
    // an update is required.
    val visibleCollectionsRoute = collectionsRoute?.takeIf {
        collectionsGateway != null && it.belongsTo(homeConnectionId) && requiredUpdate == null
    }
    val homeConnectionType = (homeState as? HomeState.Ready)?.connectionType
    // The picker target pairs each target with the connection captured when this launcher was
    // created. The launcher is rebuilt when the connection id or type changes.
    val collectionLauncher = remember(membershipGateway, homeConnectionId, homeConnectionType) {
        val ready = homeState as? HomeState.Ready
        if (membershipGateway != null && ready != null) {
            ForgeCollectionLauncher(ready.connectionId, ready.connectionType, membershipGateway) { target ->
                collectionPickerTarget = ready.connectionId to target
            }
        } else {
            null
        }
    }

    val backContext = TvBackContext(
        vodPlayback != null,
        seriesPlayback != null,
        livePlayback != null,
        liveTvPlaybackMode.isFullscreen,
        guideScreen != null,
        movieDetailsScreen != null,
        seriesDetailsScreen != null,
        moviesScreen != null,
        seriesScreen != null,
        liveCatalogScreen != null,
        showHome,
        connectionScreen is ConnectionScreen.Loading,
        connectionScreen is ConnectionScreen.List || connectionScreen is ConnectionScreen.Empty,
        false,
        showSettings,
        generalPreferences.confirmExit && homeState is HomeState.Ready && requiredUpdate == null,
        categoryManagerCatalog != null && requiredUpdate == null,
        visibleCollectionsRoute != null,
        visibleCollectionsRoute != null && visibleCollectionsRoute.inDetail,
    )
    val destination = railDestination(
        backContext,
        requiredUpdate != null,
        homeState == HomeState.LocalFailure || homeState == HomeState.Loading,
        railSuppressed,
    )
    // Window focus is read only when a rail destination exists. Otherwise it counts as unfocused.
    val windowFocused = if (destination != null) {
        LocalWindowInfo.current.isWindowFocused
    } else {
        false
    }
    // Re-keyed on destination and window focus, so any change disarms the exit confirmation.
    var exitConfirmArmed by remember(destination, windowFocused) { mutableStateOf(false) }
    val railFocusRequester = remember(destination) { FocusRequester() }
    val contentFocusRequester = remember(destination) { FocusRequester() }
    var pendingContentFocus by remember { mutableStateOf<String?>(null) }
    // The exit confirmation counts as visible only when the window is focused and the confirmation
    // is armed.
    val activeBackContext = backContext.copy(exitConfirmVisible = windowFocused && exitConfirmArmed)

    // When several enabled back handlers exist, Android's dispatcher invokes the most recently
    // registered one. Keep isEnabled mutually exclusive, or mind this registration order.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.ExitConfirm)) {
        showExitConfirm = true
    }
    // The pending playback job is cancelled first so it cannot reopen playback after the player
    // stops. The details and list screens are then re-read from their presenters in a coroutine.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.VodPlayback)) {
        vodPlaybackJob?.cancel()
        vodPlaybackJob = null
        vodPlaybackPresenter.close()
        playerController.stop()
        overlayAutoHide.cancel()
        vodPlayback = null
        scope.launch {
            movieDetailsScreen = movieDetailsScreen?.let { movieDetailsPresenter.current() }
            moviesScreen = moviesScreen?.let { moviesPresenter.current() }
        }
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.SeriesPlayback)) {
        seriesPlaybackJob?.cancel()
        seriesPlaybackJob = null
        seriesPlaybackPresenter.close()
        playerController.stop()
        overlayAutoHide.cancel()
        seriesPlayback = null
        scope.launch {
            seriesDetailsScreen = seriesDetailsScreen?.let { seriesDetailsPresenter.current() }
            seriesScreen = seriesScreen?.let { seriesPresenter.current() }
        }
    }
    // A live channel shown in the non-fullscreen player keeps playing. The player stops only when
    // there is no live playback or selected channel to fall back to.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.LiveFullscreen)) {
        liveJob.cancelChildren()
        zapSession.reset()
        zapInProgress = false
        zapBanner = null
        zapPreviewChannel = null
        overlayAutoHide.cancel()
        if (livePlayback == null || selectedChannel == null) {
            playerController.stop()
            playbackPresenter.close()
        }
        liveTvPlaybackMode = LiveTvPlaybackMode.None
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.Guide)) {
        closeGuide()
    }
    // Details opened from home return to home. The origin is reset to Catalog so a later open
    // defaults to catalog behaviour.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.MovieDetails)) {
        if (detailsBackDestination(movieDetailsOrigin) == DetailsBackDestination.Home) {
            movieDetailsOrigin = DetailsOrigin.Catalog
            closeMovieDetails()
            returnToHome()
        } else {
            closeMovieDetails()
        }
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.SeriesDetails)) {
        if (detailsBackDestination(seriesDetailsOrigin) == DetailsBackDestination.Home) {
            seriesDetailsOrigin = DetailsOrigin.Catalog
            closeSeriesDetails()
            returnToHome()
        } else {
            closeSeriesDetails()
        }
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.Movies)) {
        closeMovies()
        returnToHome()
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.Series)) {
        closeSeries()
        returnToHome()
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.Live)) {
        leaveLiveSection()
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.Collections)) {
        closeCollections()
        returnToHome()
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.CollectionDetail)) {
        collectionsRoute = collectionsRoute?.backToLibrary()
    }
    // Connections opened from settings go back to the settings connections section. Otherwise back
    // returns to home.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.ConnectionsToHome)) {
        if (connectionsFromSettings) {
            connectionsFromSettings = false
            showSettings = true
            reopenSettingsConnections = true
        } else {
            showHome = true
            refreshHome()
        }
    }
    // Back on the recovery screen reloads the connection list instead of leaving it.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.ConnectionsRecovery)) {
        scope.launch {
            connectionScreen = presenter.load()
        }
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.Settings)) {
        showSettings = false
        returnToHome()
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.Rail)) {
        railFocusRequester.requestFocus()
    }

    // FLAG_KEEP_SCREEN_ON is held only during playback. If the context is not an Activity, there
    // is no window and nothing changes.
    val keepScreenOn = livePlayback != null || vodPlayback != null || seriesPlayback != null
    LaunchedEffect(screenAwake, keepScreenOn) {
        val window = (context as? Activity)?.window
        if (keepScreenOn) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        screenAwake = keepScreenOn
    }
    // This is a one-shot request. The flag is cleared after the connections section opens, so
    // later settings visits start normally.
    LaunchedEffect(showSettings, reopenSettingsConnections) {
        if (showSettings && reopenSettingsConnections) {
            settingsEntryHandle.openConnections()
            reopenSettingsConnections = false
        }
    }
    val catalogSafeArea = shouldApplyCatalogSafeArea(
        guideScreen != null,
        movieDetailsScreen != null,
        seriesDetailsScreen != null,
        liveCatalogScreen != null,
        moviesScreen != null,
        seriesScreen != null,
    )

    MaterialTheme {
    }
}
