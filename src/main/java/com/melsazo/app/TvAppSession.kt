/*
 * Builds the TV app's whole object graph from the shared stores: parental control, HTTP clients,
 * coroutine scopes, EPG sync, metadata enrichment, update checks and one presenter per screen.
 * Content hands that graph to the Compose tree. It also turns Android lifecycle events into player
 * foreground state, EPG refreshes and a repeating update check, and keys the app subtree on the
 * parental generation. resolveOriginalCatalog fetches an unfiltered catalog to seed parental
 * control, and drops the result if the parental session changed while it was suspended. close
 * releases everything once, starting with parental control and ending with the network clients.
 */
package com.melsazo.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.android.storage.AndroidConnectionCleanup
import com.melsazo.app.shared.android.storage.AndroidEpgRepository
import com.melsazo.app.shared.android.storage.AndroidMediaMetadataStore
import com.melsazo.app.shared.android.storage.AndroidParentalControl
import com.melsazo.app.shared.android.storage.AndroidStartupDiagnostics
import com.melsazo.app.shared.catalog.live.LiveCatalogLoader
import com.melsazo.app.shared.catalog.live.LiveCatalogResult
import com.melsazo.app.shared.catalog.meta.CachingSeriesDetailsSource
import com.melsazo.app.shared.catalog.meta.CachingVodMovieDetailsSource
import com.melsazo.app.shared.catalog.meta.CoordinatedSeriesDetailsSource
import com.melsazo.app.shared.catalog.meta.CoordinatedVodMovieDetailsSource
import com.melsazo.app.shared.catalog.meta.MediaMetadataEnrichmentCoordinator
import com.melsazo.app.shared.catalog.series.SeriesLoadResult
import com.melsazo.app.shared.catalog.series.XtreamSeriesCatalogLoader
import com.melsazo.app.shared.catalog.series.XtreamSeriesDetailsLoader
import com.melsazo.app.shared.catalog.vod.VodLoadResult
import com.melsazo.app.shared.catalog.vod.XtreamVodCatalogLoader
import com.melsazo.app.shared.catalog.vod.XtreamVodMovieDetailsLoader
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.epg.EpgAndroidTempFiles
import com.melsazo.app.shared.epg.EpgClock
import com.melsazo.app.shared.epg.EpgSourceResolver
import com.melsazo.app.shared.epg.EpgSyncService
import com.melsazo.app.shared.epg.KtorEpgDownloader
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.createEpgHttpClient
import com.melsazo.app.shared.epg.search.EpgSearchEngine
import com.melsazo.app.shared.network.ConnectionProbe
import com.melsazo.app.shared.network.ConnectionProbeConfig
import com.melsazo.app.shared.network.createConnectionHttpClient
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.playback.PlaybackSourceResolver
import com.melsazo.app.shared.playback.SeriesPlaybackSourceResolver
import com.melsazo.app.shared.playback.VodPlaybackSourceResolver
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import com.melsazo.app.shared.telemetry.PlaybackTelemetryObserver
import com.melsazo.app.shared.updates.KtorUpdateSource
import com.melsazo.app.shared.updates.UpdateCoordinator
import com.melsazo.app.shared.updates.UpdateDiagnostic
import com.melsazo.app.shared.updates.UpdateDiagnostics
import com.melsazo.app.shared.updates.UpdatePrompt
import com.melsazo.app.shared.updates.createUpdateHttpClient
import io.ktor.client.HttpClient
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Owns every Android-lifetime resource used by the TV shell. */
internal class TvAppSession(
    context: Context,
    stores: TvAppStores,
    telemetry: PlaybackTelemetryObserver? = null,
    private val updateClient: HttpClient = createUpdateHttpClient(),
) {
    /**
     * Set by the first close call so that later calls return at once and nothing is released
     * twice.
     */
    private var closed = false
    /**
     * Tags the create, ready and release diagnostics events so that all three can be matched to
     * this one session instance.
     */
    private val generation = AndroidStartupDiagnostics.nextGeneration()
    /**
     * Every store, the player and the update page use the application context, so none of the
     * long-lived objects keep the passed-in Context itself.
     */
    private val appContext = context.applicationContext
    private val persistence = stores.persistence
    internal val parentalControl = AndroidParentalControl.newSession(appContext)
    private val parental = ParentalCatalogAccess(parentalControl)
    /**
     * This selector is shared by the connection, live catalog and home presenters, so all of them
     * go through parental control's trackSelection wrapper over persistence.
     */
    private val connectionSelector = parentalControl.trackSelection(persistence)
    private val categoryPreferences = stores.categoryPreferences
    private val playerPreferences = stores.playerPreferences
    private val collections = stores.collections
    private val livePreferences = stores.livePreferences
    private val vodProgress = stores.vodProgress
    private val epgRepository = AndroidEpgRepository(appContext)
    private val mediaMetadata = AndroidMediaMetadataStore(appContext)
    /**
     * The UI and enrichment get this parental-aware view. The caching details sources and
     * connection cleanup work on the raw mediaMetadata store directly.
     */
    private val presentationMetadata =
        parental.presentationStore(mediaMetadata)
    /**
     * SupervisorJob lets one failed EPG job end without cancelling its siblings. The scope lives
     * until close cancels it.
     */
    private val epgScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val epgClient = createEpgHttpClient()
    /**
     * A single client is shared by the probe and every catalog and details loader. EPG downloads
     * and update checks use their own clients.
     */
    private val httpClient = createConnectionHttpClient(ConnectionProbeConfig())
    private val probe = ConnectionProbe(httpClient)
    /**
     * Background enrichment runs on the IO dispatcher in its own supervised scope, which close
     * cancels after closing the coordinator.
     */
    private val metadataScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Both detail sources are wrapped by parental access. Profiles are looked up by id from
     * persistence, and diagnostics are discarded.
     */
    internal val metadataEnrichment =
        MediaMetadataEnrichmentCoordinator(
            store = presentationMetadata,
            movies = parental.moviesSource(XtreamVodMovieDetailsLoader(httpClient)),
            series = parental.seriesSource(XtreamSeriesDetailsLoader(httpClient)),
            profiles = persistence::findById,
            nowMillis = System::currentTimeMillis,
            scope = metadataScope,
            diagnostics = {},
        )
    /**
     * Lets one background home catalog resolve run at a time. Waiting callers check again whether
     * the parental session is still current once they get the lock.
     */
    private val homeCatalogLoad = Mutex()

    /**
     * No-op sink. Download clicks still call record on it.
     */
    private val updateDiagnostics = UpdateDiagnostics { }
    /**
     * Its state flow drives the optional and required update prompts collected in Content.
     */
    private val updateCoordinator =
        UpdateCoordinator(
            source = KtorUpdateSource(updateClient),
            store = stores.updates,
            installedVersionCode = 11,
            nowMillis = System::currentTimeMillis,
            diagnostics = updateDiagnostics,
        )

    /**
     * When no telemetry observer is supplied, PlaybackTelemetryObserver.None is passed.
     */
    val playerController =
        AndroidPlayerController(appContext, telemetry = telemetry ?: PlaybackTelemetryObserver.None)

    /**
     * Property initializers and init blocks run in declaration order. This block runs after the
     * player exists but before any EPG object is built, so the EPG temp-file directory is set
     * first.
     */
    init {
        AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.SessionCreate, generation)
        EpgAndroidTempFiles.configure(appContext.cacheDir)
    }

    /**
     * The sync service and the coordinator read the system clock separately. Content calls
     * onForeground on each ON_START, and close cancels the coordinator before cancelling epgScope.
     */
    private val epgCoordinator =
        LiveEpgCoordinator(
            repository = epgRepository,
            sync =
                EpgSyncService(
                    profiles = persistence,
                    sourceResolver = EpgSourceResolver(persistence),
                    downloader = KtorEpgDownloader(epgClient),
                    repository = epgRepository,
                    clock = EpgClock { System.currentTimeMillis() },
                    logger = AndroidCatalogLoadLogger,
                ),
            clock = EpgClock { System.currentTimeMillis() },
            scope = epgScope,
        )
    private val presenter =
        ConnectionPresenter(
            // Saving the active connection re-locks parental control before the profile changes.
            repository = object : ConnectionRepository by persistence {
                // Only save is overridden. Every other ConnectionRepository call reaches
                // persistence unchanged through the delegation.
                override suspend fun save(profile: ConnectionProfile) {
                    val active = parentalControl.changes.value.connectionId
                    // Saving a profile other than the active one leaves parental control unlocked.
                    if (active == profile.id) parentalControl.lockNow()
                    persistence.save(profile)
                }
            },
            selector = connectionSelector,
            checker = probe,
            nowMillis = System::currentTimeMillis,
            newId = { checkNotNull(ConnectionId.from(UUID.randomUUID().toString())) },
            preferenceCleanup =
                AndroidConnectionCleanup(
                    parentalControl,
                    livePreferences,
                    epgRepository,
                    vodProgress,
                    metadataEnrichment,
                    mediaMetadata,
                    categoryPreferences,
                    stores.collections,
                    stores.playerPreferences,
                ),
        )
    /**
     * Besides the live screen, this presenter supplies guide channels, EPG search channels and the
     * live playback resolver, and it loads original categories for parental administration.
     */
    private val catalogPresenter =
        LiveCatalogPresenter(
            repository = persistence,
            selector = connectionSelector,
            source = LiveCatalogLoader(httpClient),
            preferences = livePreferences,
            nowMillis = System::currentTimeMillis,
            categoryPreferences = categoryPreferences,
            parental = parental,
        )
    private val moviesPresenter =
        MoviesPresenter(
            repository = persistence,
            source = XtreamVodCatalogLoader(httpClient),
            progressRepository = vodProgress,
            movieStateRepository = vodProgress,
            nowMillis = System::currentTimeMillis,
            loadLogger = AndroidCatalogLoadLogger,
            elapsedRealtimeMillis = System::currentTimeMillis,
            categoryPreferences = categoryPreferences,
            parental = parental,
        )
    /**
     * Reading outward: the Xtream loader, a cache in mediaMetadata, coordination with enrichment,
     * then the parental filter. Each request therefore passes parental access before it can reach
     * the cache or the network.
     */
    private val movieDetailsPresenter =
        VodMovieDetailsPresenter(
            repository = persistence,
            source =
                parental.moviesSource(
                    CoordinatedVodMovieDetailsSource(
                        delegate = CachingVodMovieDetailsSource(
                            delegate = XtreamVodMovieDetailsLoader(httpClient),
                            store = mediaMetadata,
                            nowMillis = System::currentTimeMillis,
                        ),
                        coordinator = metadataEnrichment,
                    ),
                ),
            progressRepository = vodProgress,
            movieStateRepository = vodProgress,
            loadLogger = AndroidCatalogLoadLogger,
            nowMillis = System::currentTimeMillis,
            elapsedRealtimeMillis = System::currentTimeMillis,
        )
    /**
     * Resolves playback URLs from the stored profiles and records progress in vodProgress.
     */
    private val vodPlaybackPresenter =
        VodPlaybackPresenter(
            resolver = VodPlaybackSourceResolver(persistence),
            progressRepository = vodProgress,
            parental = parental,
            nowMillis = System::currentTimeMillis,
        )
    private val seriesPresenter =
        SeriesPresenter(
            repository = persistence,
            source = XtreamSeriesCatalogLoader(httpClient),
            progressRepository = vodProgress,
            userStateRepository = vodProgress,
            nowMillis = System::currentTimeMillis,
            loadLogger = AndroidCatalogLoadLogger,
            elapsedRealtimeMillis = System::currentTimeMillis,
            categoryPreferences = categoryPreferences,
            parental = parental,
        )
    /**
     * Chain like the movie details source: the Xtream loader, caching in mediaMetadata, enrichment
     * coordination, then parental filtering.
     */
    private val seriesDetailsPresenter =
        SeriesDetailsPresenter(
            repository = persistence,
            source =
                parental.seriesSource(
                    CoordinatedSeriesDetailsSource(
                        delegate = CachingSeriesDetailsSource(
                            delegate = XtreamSeriesDetailsLoader(httpClient),
                            store = mediaMetadata,
                            nowMillis = System::currentTimeMillis,
                        ),
                        coordinator = metadataEnrichment,
                    ),
                ),
            progressRepository = vodProgress,
            userStateRepository = vodProgress,
            loadLogger = AndroidCatalogLoadLogger,
            nowMillis = System::currentTimeMillis,
            elapsedRealtimeMillis = System::currentTimeMillis,
        )
    private val seriesPlaybackPresenter =
        SeriesPlaybackPresenter(
            resolver = SeriesPlaybackSourceResolver(persistence),
            progressRepository = vodProgress,
            parental = parental,
            nowMillis = System::currentTimeMillis,
        )
    /**
     * Channels come from the live catalog presenter and programmes from the EPG repository.
     */
    private val guidePresenter =
        LiveGuidePresenter(
            channels = catalogPresenter.guideChannelSource(),
            epg = epgRepository,
            clock = EpgClock { System.currentTimeMillis() },
        )
    /**
     * One channel source instance feeds both the search engine and the channel list, so search
     * results and displayed channels come from the same data.
     */
    private val epgSearchDeps: TvEpgSearchDeps =
        catalogPresenter.epgSearchSource().let { channelSource ->
            TvEpgSearchDeps(
                engine = EpgSearchEngine(channelSource, epgRepository, EpgClock { System.currentTimeMillis() }),
                channels = channelSource,
                coverageOf = epgRepository::lookupArchive,
            )
        }
    /**
     * Resolution goes through catalogPresenter, so live playback works from the catalog that
     * presenter has loaded.
     */
    private val playbackPresenter =
        PlaybackPresenter(
            resolver = PlaybackSourceResolver(
                repository = persistence,
                catalogPresenter = catalogPresenter,
            ),
            preferences = livePreferences,
            parental = parental,
            nowMillis = System::currentTimeMillis,
        )
    /**
     * vodProgress is passed twice because it fills two of HomePresenter's repository roles.
     */
    private val homePresenter =
        HomePresenter(
            persistence,
            connectionSelector,
            vodProgress,
            vodProgress,
            livePreferences,
        )

    /**
     * This runs after every presenter above is built, so SessionReady marks a fully built graph.
     */
    init {
        AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.SessionReady, generation)
    }

    /**
     * The session keeps ownership of everything passed into the tree here. Leaving composition
     * cancels effects and the remembered scope but releases nothing; close does that.
     */
    @Composable
    fun Content(
        licenseFooterStatus: LicenseFooterStatus,
        trialRemainingText: String?,
        onUnlock: () -> Unit,
    ) {
        val updatePrompt by updateCoordinator.state.collectAsState()
        val context = LocalContext.current
        val appScope = rememberCoroutineScope()
        // Stays false until the app tree reports that home is ready, and it gates the update loop
        // below.
        var homeInitialized by remember { mutableStateOf(false) }
        // Bumped on each ON_START so the update loop effect restarts on every return to the
        // foreground.
        var foregroundGeneration by remember { mutableIntStateOf(0) }
        // Both prompt kinds carry a manifest, and the version code keys the download failure
        // message below.
        val availableManifest =
            when (val prompt = updatePrompt) {
                UpdatePrompt.None -> null
                is UpdatePrompt.Optional -> prompt.manifest
                is UpdatePrompt.Required -> prompt.manifest
            }
        // When a manifest with a different latestVersionCode arrives, the message left by an
        // earlier failed download is cleared.
        var updateLinkToOpen by remember(availableManifest?.latestVersionCode) { mutableStateOf<String?>(null) }
        // Without a lifecycle owner the session is treated as being in the foreground.
        val lifecycle = (context as? LifecycleOwner)?.lifecycle
        // If there is no lifecycle it is null, and the session counts as foreground.
        val foregroundState = remember(lifecycle) {
            mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: true)
        }
        // The player gets the current state here as well, which covers the null-lifecycle case
        // where no observer is ever registered.
        DisposableEffect(lifecycle) {
            playerController.setForeground(
                lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: true,
            )
            val observer =
                LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_START -> {
                            playerController.setForeground(true)
                            foregroundState.value = true
                            // This changes the key of the update loop effect, so the loop
                            // relaunches and a check runs at once.
                            foregroundGeneration += 1
                            // Lets the EPG coordinator react each time the app returns to the
                            // foreground.
                            epgCoordinator.onForeground()
                        }

                        Lifecycle.Event.ON_STOP -> {
                            playerController.setForeground(false)
                            // This key change relaunches the update effect, which returns at once,
                            // so no checks run in the background.
                            foregroundState.value = false
                        }

                        else -> Unit
                    }
                }
            lifecycle?.addObserver(observer)
            onDispose { lifecycle?.removeObserver(observer) }
        }
        // Update checks run only once home is ready and while the app is in the foreground.
        LaunchedEffect(homeInitialized, foregroundGeneration, foregroundState.value) {
            // On relaunch, the checks wait until home has reported ready and the app is in the
            // foreground.
            if (!homeInitialized || !foregroundState.value) return@LaunchedEffect
            // Check first, then sleep for the delay the coordinator chooses. The loop stops when a
            // key changes or Content leaves composition.
            while (isActive) {
                updateCoordinator.check()
                delay(updateCoordinator.nextCheckDelayMillis())
            }
        }
        val requiredUpdate = updatePrompt as? UpdatePrompt.Required
        LaunchedEffect(requiredUpdate?.manifest?.latestVersionCode) {
            // Each new required version code triggers a check, whether or not home is initialized
            // or in the foreground.
            if (requiredUpdate != null) updateCoordinator.check()
        }
        val parentalSession = parentalControl.changes.collectAsState().value
        // Keyed on the connection id, so switching connections drops any pending parental
        // administration route.
        var requestedRoute by remember(parentalSession.connectionId) {
            mutableStateOf<ForgeParentalControlRoute?>(null)
        }
        // Playback stops on every emission of parental changes.
        LaunchedEffect(playerController) {
            parental.changes.collect { playerController.stop() }
        }
        val routeMatchesCurrentSession =
            requestedRoute?.connectionId == parentalSession.connectionId
        // Each parental generation renders a fresh app subtree.
        key(parentalSession.generation) {
            // A new parental generation throws away all remembered state inside this call and
            // composes it fresh.
            MelsaZoTvApp(
                presenter = presenter,
                homePresenter = homePresenter,
                catalogPresenter = catalogPresenter,
                playbackPresenter = playbackPresenter,
                playerController = playerController,
                epgCoordinator = epgCoordinator,
                guidePresenter = guidePresenter,
                moviesPresenter = moviesPresenter,
                movieDetailsPresenter = movieDetailsPresenter,
                vodPlaybackPresenter = vodPlaybackPresenter,
                seriesPresenter = seriesPresenter,
                seriesDetailsPresenter = seriesDetailsPresenter,
                seriesPlaybackPresenter = seriesPlaybackPresenter,
                licenseFooterStatus = licenseFooterStatus,
                trialRemainingText = trialRemainingText,
                onUnlock = onUnlock,
                optionalUpdate = (updatePrompt as? UpdatePrompt.Optional)?.manifest,
                updateDownloadFailureMessage = updateLinkToOpen,
                onUpdateDownload = { manifest ->
                    updateDiagnostics.record(UpdateDiagnostic.Download)
                    updateLinkToOpen = openUpdatePage(context, manifest)
                },
                onUpdateLater = { versionCode ->
                    appScope.launch { updateCoordinator.later(versionCode) }
                },
                onHomeInitialized = { homeInitialized = true },
                requiredUpdate = requiredUpdate?.manifest,
                mediaMetadata = presentationMetadata,
                metadataEnrichment = metadataEnrichment,
                categoryPreferences = categoryPreferences,
                collectionsRepository = collections,
                parental = parental,
                connectionScope = appScope,
                onOpenParental = { requestedRoute = it },
                resolveCatalog = { connectionId, catalog -> resolveOriginalCatalog(connectionId, catalog) },
                resolveHomeCatalog = { connectionId, catalog ->
                    val capturedSession = parentalControl.changes.value
                    homeCatalogLoad.withLock {
                        // Runs off the main thread after the lock is held. The session captured
                        // before waiting is compared here, so a parental change while queued means
                        // no load.
                        withContext(Dispatchers.Default) {
                            if (parentalControl.changes.value == capturedSession) {
                                resolveOriginalCatalog(connectionId, catalog, background = true)
                            }
                        }
                    }
                },
                resumeParentalSettings = requestedRoute != null && routeMatchesCurrentSession,
                epgSearch = epgSearchDeps,
                playerPreferences = playerPreferences,
            )
        }
        // The administration overlay is shown when a route was requested for the current
        // connection, a connection is active and no required update is pending. Closing it clears
        // the route.
        requestedRoute?.takeIf { parentalSession.connectionId != null && routeMatchesCurrentSession && requiredUpdate == null }?.let { route ->
            TvParentalAdministration(
                route = route,
                control = parentalControl,
                preferences = categoryPreferences,
                load = { connectionId, catalog ->
                    when (catalog) {
                        // Each catalog asks its own presenter for the original categories. A null
                        // result gives no category source.
                        CategoryCatalog.Live -> catalogPresenter.loadOriginalCategories(connectionId)
                            ?.let(::forgeLiveCategorySource)
                        CategoryCatalog.Movies -> moviesPresenter.loadOriginalCategories(connectionId)
                            ?.let(::forgeMoviesCategorySource)
                        CategoryCatalog.Series -> seriesPresenter.loadOriginalCategories(connectionId)
                            ?.let(::forgeSeriesCategorySource)
                    }
                },
                close = { requestedRoute = null },
            )
        }
    }

    /**
     * Feeds parental control an original catalog for one connection and catalog kind. It returns
     * without loading when the connection is not active or a master copy already exists.
     */
    private suspend fun resolveOriginalCatalog(
        connectionId: ConnectionId,
        catalog: CategoryCatalog,
        background: Boolean = false,
    ) {
        val captured = parentalControl.changes.value
        if (captured.connectionId != connectionId || parental.hasMaster(connectionId, catalog)) return
        val profile = persistence.findById(connectionId) ?: return
        // findById suspends, so the session and master copy are checked again before a load
        // starts.
        if (parentalControl.changes.value != captured || parental.hasMaster(connectionId, catalog)) return
        // A background call passes its job to beginIfMissing. A foreground call uses begin. A null
        // capture means no load is started.
        val capture = if (background) {
            parental.beginIfMissing(connectionId, catalog, currentCoroutineContext().job)
        } else {
            parental.begin(catalog)
        } ?: return
        try {
            when (catalog) {
                // A result is applied only if it is a Success and the parental session still
                // equals the one captured at the start. Failures and stale results are dropped.
                CategoryCatalog.Live -> (LiveCatalogLoader(httpClient).load(profile) as? LiveCatalogResult.Success)?.catalog?.takeIf { parentalControl.changes.value == captured }?.let { parental.live(connectionId, it, capture) }
                CategoryCatalog.Movies -> (XtreamVodCatalogLoader(httpClient).movies(profile, null) as? VodLoadResult.Success)?.catalog?.takeIf { parentalControl.changes.value == captured }?.let { parental.movies(connectionId, it, capture) }
                CategoryCatalog.Series -> (XtreamSeriesCatalogLoader(httpClient).series(profile) as? SeriesLoadResult.Success)?.catalog?.takeIf { parentalControl.changes.value == captured }?.let { parental.series(connectionId, it, capture) }
            }
        } finally {
            // A background capture is finished even when the load fails, is cancelled or is
            // dropped.
            if (background) parental.finishBackground(capture)
        }
    }

    /**
     * Release order: parental control, diagnostics, the player, every presenter, EPG and metadata
     * work with their scopes, then the network clients and the EPG repository.
     */
    fun close() {
        if (closed) return
        closed = true
        // Parental control is closed before anything else is released.
        parentalControl.close()
        AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.SessionRelease, generation)
        playerController.release()
        presenter.cancelAllTests()
        catalogPresenter.cancel()
        moviesPresenter.cancel()
        movieDetailsPresenter.close()
        vodPlaybackPresenter.close()
        seriesPresenter.cancel()
        seriesDetailsPresenter.close()
        seriesPlaybackPresenter.close()
        playbackPresenter.close()
        epgCoordinator.cancel()
        guidePresenter.cancel()
        // The scope is cancelled after the EPG coordinator and guide presenter have cancelled
        // their own work.
        epgScope.cancel()
        metadataEnrichment.close()
        // Enrichment is closed before its scope is cancelled, so the coordinator shuts down before
        // its jobs are torn down.
        metadataScope.cancel()
        probe.close()
        epgRepository.close()
        epgClient.close()
        // The update client is closed here whether it was the default or passed in, so the session
        // owns it either way.
        updateClient.close()
    }
}
