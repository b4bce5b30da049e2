/*
 * Builds the whole TV interface as one composable, MelsaZoTvApp, which keeps every screen's state
 * in remembered Compose state and drives the presenters for connections, home, live TV, the guide,
 * movies, series, details, playback, collections and settings. User callbacks reach local
 * functions that change that state synchronously and launch coroutines in the composition scope.
 * Job handles and generation counters let a newer request cancel or outrank an older one, so late
 * results are dropped instead of overwriting newer screens. Effects watch parental sessions,
 * category preferences, metadata enrichment and timers, and they tear down playback or re-read
 * projections when authorization changes. Back presses go through a TvBackContext built from the
 * current state, and one when block picks the visible page in a fixed priority, with the
 * navigation rail and the dialogs layered above it.
 */
package com.melsazo.app

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.MaterialTheme
import com.melsazo.app.i18n.AppLocale
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.playback.PlayerPositionSnapshot
import com.melsazo.app.playback.PlayerProgressReason
import com.melsazo.app.settings.ForgeGeneralPreferencesRepository
import com.melsazo.app.settings.ForgeGeneralSetting
import com.melsazo.app.settings.ForgeLanguageApplyPolicy
import com.melsazo.app.settings.ForgeSettingsSectionId
import com.melsazo.app.settings.findActivity
import com.melsazo.app.shared.android.storage.AndroidStartupDiagnostics
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannel
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.meta.MediaMetadataEnrichmentCoordinator
import com.melsazo.app.shared.catalog.meta.MediaMetadataStore
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.GuideFocusNode
import com.melsazo.app.shared.epg.GuideFocusZone
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.epg.search.EpgSearchResultItem
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.parental.ParentalSettings
import com.melsazo.app.shared.parental.ParentalDecision
import com.melsazo.app.shared.parental.ParentalTarget
import com.melsazo.app.shared.parental.home
import com.melsazo.app.shared.parental.parentalRef
import com.melsazo.app.shared.playback.zapping.ZapCatalogSnapshot
import com.melsazo.app.shared.playback.zapping.ZapChannel
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.playback.zapping.ZapOutcome
import com.melsazo.app.shared.playback.zapping.ZapRequest
import com.melsazo.app.shared.playback.zapping.ZapScope
import com.melsazo.app.shared.playback.zapping.zapAuthorizer
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryPreferencesRepository
import com.melsazo.app.shared.preferences.category.CategoryScope
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.collections.CollectionsRepository
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.connection.ConnectionForm
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeItemMeta
import com.melsazo.app.shared.presentation.home.HomeNavigationTarget
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeShortcut
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.home.enrichedWith
import com.melsazo.app.shared.presentation.home.resolveHomeMetadata
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.live.LivePreferenceUpdate
import com.melsazo.app.shared.presentation.live.allChannelsCategory
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlaybackSelector
import com.melsazo.app.shared.presentation.playback.PlayerSignal
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsRequest
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.series.continueWatchingSeriesCategory
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsRequest
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen
import com.melsazo.app.shared.updates.UpdateManifest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Maps each details origin to where back leads. The back handlers and the details screens' back
 * callbacks only test for Home, which resets the origin to Catalog and returns home; Catalog and
 * Collections just close the details and leave the page beneath showing. The when has no else
 * branch, so a new origin fails to compile until it is mapped here.
 */
internal fun detailsBackDestination(origin: DetailsOrigin): DetailsBackDestination = when (origin) {
    DetailsOrigin.Home -> DetailsBackDestination.Home
    DetailsOrigin.Catalog -> DetailsBackDestination.Catalog
    DetailsOrigin.Collections -> DetailsBackDestination.Collections
}

/**
 * Turns a settled home state into one startup diagnostics event. Within Ready the warning flag is
 * tested first, so a Ready state with localDataWarning set and both history lists empty records
 * HomeReadyWarning, not HomeReadyEmpty. The only caller in this file runs it after home has left
 * Loading; the when still lists Loading so it stays exhaustive over HomeState.
 */
private fun recordHomeResult(state: HomeState) {
    val event = when (state) {
        HomeState.Loading -> AndroidStartupDiagnostics.Event.HomeLoading
        HomeState.NoActiveConnection -> AndroidStartupDiagnostics.Event.HomeNoConnection
        HomeState.LocalFailure -> AndroidStartupDiagnostics.Event.HomeFailure
        is HomeState.Ready -> when {
            state.localDataWarning -> AndroidStartupDiagnostics.Event.HomeReadyWarning
            // Empty needs both lists empty: one continue-watching item with no recent items
            // already records HomeReady.
            state.continueWatching.isEmpty() && state.recentlyWatched.isEmpty() ->
                AndroidStartupDiagnostics.Event.HomeReadyEmpty
            else -> AndroidStartupDiagnostics.Event.HomeReady
        }
    }
    AndroidStartupDiagnostics.record(event)
}

// Safe-area padding applies to the catalog screens only, never while the guide or a details screen is shown.
fun shouldApplyCatalogSafeArea(
    guideVisible: Boolean,
    movieDetailsVisible: Boolean,
    seriesDetailsVisible: Boolean,
    liveCatalogVisible: Boolean,
    moviesCatalogVisible: Boolean,
    seriesCatalogVisible: Boolean
): Boolean =
    !guideVisible && !movieDetailsVisible && !seriesDetailsVisible &&
        (liveCatalogVisible || moviesCatalogVisible || seriesCatalogVisible)

// Waits for the next frame so the focus target is attached before requesting focus.
suspend fun FocusRequester.requestFocusAfterComposition() {
    withFrameNanos {
    }
    // Only one frame is awaited before asking; if the target is still not attached then, no second
    // attempt is made here.
    requestFocus()
}

/**
 * Collects category preferences for one connection and one catalog and hands each emission to the
 * latest callback. The effect restarts whenever the repository, the connection or the catalog
 * changes, cancelling the old collection, so preferences of a previous connection stop arriving. A
 * null repository or connection means nothing is observed; the three call sites below pass a null
 * connection whenever their catalog screen is not Loaded, which also stops collection when a
 * catalog closes.
 */
@Composable
private fun ObserveCategoryPreferences(
    repository: CategoryPreferencesRepository?,
    connectionId: ConnectionId?,
    catalog: CategoryCatalog,
    onPreferences: suspend (ConnectionId, CategoryPreferences) -> Unit,
) {
    // The call sites pass a fresh lambda on every recomposition. Reading it through
    // rememberUpdatedState lets the running collection call the newest one, with the newest
    // captured state, without the effect restarting and re-subscribing.
    val applyPreferences by rememberUpdatedState(onPreferences)
    LaunchedEffect(repository, connectionId, catalog) {
        val source = repository ?: return@LaunchedEffect
        val owner = connectionId ?: return@LaunchedEffect
        // The empty catch ends the flow quietly on an upstream error: collection stops and is not
        // retried until one of the three effect keys changes.
        source.observe(CategoryScope(owner, catalog))
            .catch { }
            .collect { preferences ->
                applyPreferences(owner, preferences)
            }
    }
}

@Composable
private fun ForgeCollectionPickerHost(
    target: ForgeCollectionTarget,
    connectionId: ConnectionId,
    gateway: ForgeCollectionMembershipGateway,
    onMembershipError: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // These lambdas are remembered without keys. They keep a stable identity across
    // recompositions, but they stay bound to the callbacks passed on first composition.
    val onNotice = remember { { message: String -> onMembershipError(message) } }
    val onClose = remember { { onDismiss() } }
    // Target, connection and gateway pass straight through to the picker; only the two callbacks
    // are wrapped.
    ForgeCollectionPicker(target, connectionId, gateway, onNotice, onClose)
}

/**
 * The branches differ only in phase, attempt and message. Resolving has no attempt yet, so its
 * attempt is null. Only Failure carries a failure message. Because this when has no else branch,
 * a new screen state fails to compile until it is mapped here.
 */
private fun VodPlaybackScreen.toOnDemandPlayerUi(): OnDemandPlayerUi = when (val screen = this) {
    is VodPlaybackScreen.Resolving -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "MOVIE",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Resolving,
        attempt = null
    )

    is VodPlaybackScreen.Preparing -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "MOVIE",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Preparing,
        attempt = screen.attempt
    )

    is VodPlaybackScreen.Buffering -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "MOVIE",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Buffering,
        attempt = screen.attempt
    )

    is VodPlaybackScreen.Playing -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "MOVIE",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Playing,
        attempt = screen.attempt
    )

    is VodPlaybackScreen.Paused -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "MOVIE",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Paused,
        attempt = screen.attempt
    )

    is VodPlaybackScreen.Failure -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "MOVIE",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Failure,
        attempt = screen.attempt,
        message = screen.message
    )
}

/**
 * This mirrors the movie mapping with kindLabel "SERIES". Keep both in step when OnDemandPlayerUi
 * gains a field, since each branch builds the object in full.
 */
private fun SeriesPlaybackScreen.toOnDemandPlayerUi(): OnDemandPlayerUi = when (val screen = this) {
    is SeriesPlaybackScreen.Resolving -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "SERIES",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Resolving,
        attempt = null
    )

    is SeriesPlaybackScreen.Preparing -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "SERIES",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Preparing,
        attempt = screen.attempt
    )

    is SeriesPlaybackScreen.Buffering -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "SERIES",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Buffering,
        attempt = screen.attempt
    )

    is SeriesPlaybackScreen.Playing -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "SERIES",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Playing,
        attempt = screen.attempt
    )

    is SeriesPlaybackScreen.Paused -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "SERIES",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Paused,
        attempt = screen.attempt
    )

    is SeriesPlaybackScreen.Failure -> OnDemandPlayerUi(
        title = screen.info.title,
        metadata = screen.info.metadata,
        kindLabel = "SERIES",
        overlayVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selector = screen.info.selector,
        phase = OnDemandPlaybackPhase.Failure,
        attempt = screen.attempt,
        message = screen.message
    )
}

// Names of the provider's original live categories, keyed by category id.
private fun originalCategoryNames(
    presenter: LiveCatalogPresenter,
    loaded: LiveCatalogScreen.Loaded,
): Map<LiveCategoryId, String> =
    (presenter.originalCategories(loaded.connectionId) ?: emptyList()).associate { row -> row.id to row.name }

/**
 * Root composable. Presenters, the player controller and the EPG coordinator are required; the
 * nullable repositories switch features off when absent: without collectionsRepository there are
 * no collections or collection picker, without categoryPreferences no category manager, without
 * mediaMetadata or metadataEnrichment no home metadata. Connection select, submit and delete run
 * in connectionScope, and every other coroutine here runs in the composition scope. A non-null
 * requiredUpdate replaces all content with the update screen, and resumeParentalSettings starts
 * the app on the Library section of settings.
 */
@Composable
internal fun MelsaZoTvApp(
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
    // Cancelled when this composable leaves composition, so every job launched into it, and every
    // Job handle stored below, ends with it.
    val scope = rememberCoroutineScope()
    // One controller serves the live, movie and series players; every close and back path cancels
    // it so a pending hide does not reach the next screen.
    val overlayAutoHide = remember { OverlayAutoHideController(scope) }
    // Stays Loading until the first-launch effect assigns the presenter's first result.
    var connectionScreen by remember { mutableStateOf<ConnectionScreen>(ConnectionScreen.Loading) }
    // Null means the live section is closed. Many guards test only this nullness:
    // canResolveHistory, the home live-channel open, the zap category list and the content when.
    var liveCatalogScreen by remember { mutableStateOf<LiveCatalogScreen?>(null) }
    var catalogLastFocused by remember { mutableStateOf<LiveChannelId?>(null) }
    var catalogLastFocusedCategory by remember { mutableStateOf<String?>(null) }
    // One screen serves both the catalog preview and fullscreen; liveTvPlaybackMode decides which
    // of the two places shows it.
    var livePlayback by remember { mutableStateOf<PlaybackScreen?>(null) }
    // The catalog channel behind the current live playback. The parental watcher checks only this
    // channel, and a null value means it checks nothing.
    var selectedChannel by remember { mutableStateOf<LiveChannel?>(null) }
    var liveTvPlaybackMode by remember { mutableStateOf(LiveTvPlaybackMode.None) }
    // Each on-demand player keeps a screen and a Job. The job is cancelled before a new open,
    // retry or close, so a late open result cannot overwrite a newer screen.
    var vodPlayback by remember { mutableStateOf<VodPlaybackScreen?>(null) }
    var vodPlaybackJob by remember { mutableStateOf<Job?>(null) }
    var seriesPlayback by remember { mutableStateOf<SeriesPlaybackScreen?>(null) }
    var seriesPlaybackJob by remember { mutableStateOf<Job?>(null) }
    // Null means the guide is closed. openGuide sets Idle at once, so the guide branch is chosen
    // before the presenter returns.
    var guideScreen by remember { mutableStateOf<LiveGuideUiState?>(null) }
    // Referential equality means any newly assigned screen object notifies readers, even if it
    // equals the old one. Re-reading moviesPresenter.currentScreen() therefore always recomposes.
    var moviesScreen by remember { mutableStateOf<MoviesScreen?>(null, referentialEqualityPolicy()) }
    var moviesLastFocused by remember { mutableStateOf<String?>(null) }
    var moviesFocusNonce by remember { mutableIntStateOf(0) }
    // Referential equality means any newly assigned screen object notifies readers, even if it
    // equals the old one. Re-reading seriesPresenter.currentScreen() therefore always recomposes.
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
    // The guide's open call. openGuide refuses to start while it is still active, so a second
    // press during loading is ignored.
    var guideJob by remember { mutableStateOf<Job?>(null) }
    var guideFocusNonce by remember { mutableIntStateOf(0) }
    var zapPreviewChannel by remember { mutableStateOf<LiveChannelId?>(null) }
    // The coordinator's latest snapshot. Its lastUpdatedMillis keys the guide retry effect, and
    // the whole snapshot is handed to the live host.
    var epgSnapshot by remember { mutableStateOf<LiveEpgSnapshot?>(null) }
    // The presenter's unfiltered result. Only refreshHome and applyConnectionResult write it; the
    // effect keyed on it and on parental derives homeBaseState from it.
    var rawHomeState by remember { mutableStateOf<HomeState>(HomeState.Loading) }
    // Set by the parental watcher once the movie and series catalogs behind home history have been
    // resolved.
    var continueWatchingLoaded by remember { mutableStateOf(false) }
    // rawHomeState after parental.home filtering; homeState below is derived from it.
    var homeBaseState by remember { mutableStateOf<HomeState>(HomeState.Loading) }
    // Once continueWatchingLoaded turns true it is never reset here. Every later Ready state,
    // including one for another connection, is shown with its history no longer pending. Non-Ready
    // states pass through unchanged.
    val homeState by remember {
        derivedStateOf {
            val loaded = homeBaseState
            if (loaded is HomeState.Ready && continueWatchingLoaded) {
                // derivedStateOf caches its result, so this copy is a new instance only when
                // homeBaseState or the flag changes. openHomeTarget compares homeState by
                // identity, so any such change makes an open still waiting on the old state give
                // up.
                loaded.copy(historyAuthorizationPending = false)
            } else {
                loaded
            }
        }
    }
    var guideReturnChannel by remember { mutableStateOf<LiveChannelId?>(null) }
    // Home is the starting page; the rail sets it true again before opening a section.
    var showHome by remember { mutableStateOf(true) }
    // rememberSaveable keeps this flag, like settingsSection below, across activity recreation,
    // while the plain remember state around it starts over. With resumeParentalSettings the app
    // starts on settings.
    var showSettings by rememberSaveable { mutableStateOf(resumeParentalSettings) }
    // Non-null shows the category manager dialog; openCategoryManager does nothing while one is
    // already open.
    var categoryManagerRoute by remember { mutableStateOf<ForgeCategoryManagementRoute?>(null) }
    var railReturnDestination by remember { mutableStateOf<ForgeRailDestination?>(null) }
    // Passed to settings as restoreLibraryFocus until settings report that focus was restored.
    var pendingParentalResume by remember { mutableStateOf(resumeParentalSettings) }
    var collectionsRoute by remember { mutableStateOf<ForgeCollectionsRoute?>(null) }
    var collectionsLastFocused by remember { mutableStateOf<String?>(null) }
    // True while the live section was opened from collections; leaving live TV then skips
    // returnToHome, and closeCollections clears it.
    var collectionsActive by remember { mutableStateOf(false) }
    // The connection is captured with the target when the launcher raises it, so the picker
    // receives that connection rather than whatever home shows when it composes.
    var collectionPickerTarget by remember { mutableStateOf<Pair<ConnectionId, ForgeCollectionTarget>?>(null) }
    var collectionMessage by remember { mutableStateOf<String?>(null) }
    // Rebuilt only when the repository changes. The object expression forwards every
    // ForgeCollectionsGateway member to the gateway, so callers see only that interface. A null
    // repository gives a null gateway, which hides the collections route and makes the Collections
    // rail entry return early.
    val collectionsGateway = remember(collectionsRepository) {
        collectionsRepository?.let { repository ->
            val gateway = forgeCollectionsGateway(repository)
            object : ForgeCollectionsGateway by gateway {}
        }
    }
    // Rebuilt when the repository or the metadata store changes. A null gateway leaves the
    // collection launcher null and keeps the picker from composing.
    val membershipGateway = remember(collectionsRepository, mediaMetadata) {
        collectionsRepository?.let { repository ->
            val gateway = forgeCollectionMembershipGateway(repository, mediaMetadata)
            object : ForgeCollectionMembershipGateway by gateway {}
        }
    }
    // Null without a preferences repository, which makes openCategoryManager return at once and
    // keeps the manager dialog from showing.
    val categoryGateway = remember(categoryPreferences) {
        categoryPreferences?.let { forgeCategoryPreferencesGateway(it) }
    }
    // Saved across recreation together with showSettings. Resuming parental settings starts on
    // Library; choosing Settings from the rail always resets it to General.
    var settingsSection by rememberSaveable {
        mutableStateOf(
            if (resumeParentalSettings) ForgeSettingsSectionId.Library else ForgeSettingsSectionId.General
        )
    }
    // Set when connections were opened from settings, so back from the connection screens returns
    // to settings instead of home.
    var connectionsFromSettings by remember { mutableStateOf(false) }
    // Asks the effect below to move focus to the settings entry once settings show again; that
    // effect clears it after one try.
    var reopenSettingsConnections by remember { mutableStateOf(false) }
    // Mirrors keepScreenOn after each window flag update and is one of that effect's keys.
    var screenAwake by remember { mutableStateOf(false) }
    var showExitConfirm by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Created once for this composition from the current context; it is not rebuilt if the context
    // changes.
    val generalPreferencesRepository = remember { ForgeGeneralPreferencesRepository.from(context) }
    // The no-argument collectAsState exists only for StateFlow, so the current preferences are
    // available on the very first composition.
    val generalPreferences by generalPreferencesRepository.preferences.collectAsState()
    // A handle shared with the settings screen; its requestFocus reports whether the entry took
    // focus, which the retry loop below relies on.
    val settingsEntryHandle = remember { ForgeSettingsEntryHandle() }
    var settingsMessage by remember { mutableStateOf<String?>(null) }
    // The running home load and its generation, used by refreshHome so only the newest result is
    // written.
    var homeLoadJob by remember { mutableStateOf<Job?>(null) }
    var homeLoadGeneration by remember { mutableIntStateOf(0) }
    // Advanced once a minute by the effect below. Reading it as an effect key means each tick
    // recomposes this composable, so values taken during composition, such as the zap explorer's
    // System.currentTimeMillis(), are refreshed at least that often.
    var clockTick by remember { mutableIntStateOf(0) }
    var railSuppressed by remember { mutableStateOf(false) }
    var parentalPrompt by remember { mutableStateOf<ForgeParentalControlRoute?>(null) }
    var parentalPromptVisible by remember { mutableStateOf(false) }
    var parentalPromptMessage by remember { mutableStateOf<String?>(null) }
    // Where the details were opened from. The back paths reset it to Catalog after a Home return,
    // and openMoviesSection sets Catalog explicitly.
    var movieDetailsOrigin by remember { mutableStateOf(DetailsOrigin.Catalog) }
    var seriesDetailsOrigin by remember { mutableStateOf(DetailsOrigin.Catalog) }
    // The connection the open details belong to. Playback start prefers it over the catalog's
    // connection, and the collections presentation only takes details whose connection matches
    // home.
    var movieDetailsConnectionId by remember { mutableStateOf<ConnectionId?>(null) }
    var seriesDetailsConnectionId by remember { mutableStateOf<ConnectionId?>(null) }
    // A connection select, submit or delete in flight. A second press while it runs is rejected
    // instead of starting a parallel operation.
    var connectionOperationRunning by remember { mutableStateOf(false) }
    // The connection row to focus when the list comes back, and whether the add button takes focus
    // instead.
    var connectionFocusId by remember { mutableStateOf<ConnectionId?>(null) }
    // When true, the connection list restores focus to the add button instead of a row; focusing
    // any row clears it.
    var connectionAddFocus by remember { mutableStateOf(false) }
    // The row that keeps focus once a deleted row is gone from the list.
    var connectionFallbackId by remember { mutableStateOf<ConnectionId?>(null) }
    // The live catalog load, the live playback start and the guide's EPG search each keep their
    // own job, so a newer request can cancel an older one.
    var liveLoadJob by remember { mutableStateOf<Job?>(null) }
    // The current live open, preview switch, retry or channel step; each new one cancels the
    // previous job first.
    var livePlaybackJob by remember { mutableStateOf<Job?>(null) }
    // Routing of a chosen EPG search result; a newer result and closing the search both cancel it.
    var epgSearchJob by remember { mutableStateOf<Job?>(null) }
    // Only hides and shows the search screen; the guide stays open underneath.
    var epgSearchOpen by remember { mutableStateOf(false) }
    var epgSearchRefusals by remember { mutableIntStateOf(0) }
    // Kept across search openings, but handed back only while it belongs to the connection the
    // live catalog shows.
    var epgSearchMemory by remember { mutableStateOf<EpgSearchMemory?>(null) }
    // Where the guide restores its rows and focus. openGuide clears it, the guide saves into it,
    // and a landed search result writes a new one.
    var guideScrollSnapshot by remember { mutableStateOf<GuideScrollSnapshot?>(null) }
    // The live catalog's position, saved when a preview starts or goes fullscreen and consumed by
    // the host when it restores.
    var liveCatalogSnapshot by remember { mutableStateOf<LiveTvCatalogSnapshot?>(null) }
    // The channel the live catalog should focus after a return from fullscreen, from the guide or
    // after opening a requested channel.
    var liveReturnFocusChannelId by remember { mutableStateOf<LiveChannelId?>(null) }
    // Live channels captured when live TV is opened from collections; it counts as complete only
    // when the catalog skipped no entries.
    var collectionsLiveCache by remember { mutableStateOf<ForgeCollectionsLiveCache?>(null) }
    // The zap explorer's visibility and its notice, a string resource id. The notice generation
    // rises on every notice, so the same message shown twice still counts as a change.
    var zapOpen by remember { mutableStateOf(false) }
    var zapNotice by remember { mutableStateOf<Int?>(null) }
    var zapNoticeGeneration by remember { mutableIntStateOf(0) }
    // Advances on every parental change, so zap snapshots and retained catalogs can tell which
    // authorization they were built under.
    var zapAuthorizationEpoch by remember { mutableIntStateOf(0) }
    // Counters for the newest parental-checked open and the newest category selection.
    var openActionNumber by remember { mutableIntStateOf(0) }
    // Each category selection takes the next number, and its delayed steps run only while that
    // number is still the newest.
    var catalogActionNumber by remember { mutableIntStateOf(0) }
    // Non-null shows the PIN dialog for a locked category; the action keeps the selection to run
    // after unlock.
    var pendingParentalAction by remember { mutableStateOf<TvParentalCategoryAction?>(null) }
    // The category a manager opened on a specific category hands back, and the flag asking the
    // catalogs to reload after a manager opened without one.
    var categoryManagerReturn by remember { mutableStateOf<Pair<CategoryCatalog, String>?>(null) }
    var reloadCatalogs by remember { mutableStateOf(false) }
    // Load generations, retained content and list positions of the movie and series sections.
    var moviesRequestGeneration by remember { mutableIntStateOf(0) }
    // Loaded content kept on screen while a reload runs, tagged with its connection and the
    // authorization epoch; forgeRetainedOrNull decides whether the catalog may still show it.
    var moviesRetained by remember { mutableStateOf<ForgeRetainedContent<MoviesScreen.Loaded>?>(null) }
    // The catalog's scroll and focus, saved when details open and consumed once the catalog
    // restores.
    var moviesCatalogSnapshot by remember { mutableStateOf<MoviesCatalogSnapshot?>(null) }
    // Advanced on every open, retry and close of movie details; a load whose number is no longer
    // current drops its result.
    var movieDetailsGeneration by remember { mutableIntStateOf(0) }
    var movieDetailsJob by remember { mutableStateOf<Job?>(null) }
    var seriesRequestGeneration by remember { mutableIntStateOf(0) }
    var seriesRetained by remember { mutableStateOf<ForgeRetainedContent<SeriesScreen.Loaded>?>(null) }
    var seriesCatalogSnapshot by remember { mutableStateOf<SeriesCatalogSnapshot?>(null) }
    var seriesDetailsGeneration by remember { mutableIntStateOf(0) }
    var seriesDetailsSnapshot by remember { mutableStateOf<SeriesDetailsSnapshot?>(null) }
    // The home host's own restore snapshot; the host writes it and receives it back on the next
    // home composition.
    var homeSnapshot by remember { mutableStateOf<ForgeCinematicHomeSnapshot?>(null) }
    // Failed local writes since the last success. A success resets it to 0, and the effect below
    // also resets it five seconds after the last change to a positive value.
    var localWriteFailureSequence by remember { mutableIntStateOf(0) }
    // Set by settings when the language changes; the effect below applies it once no playback is
    // active.
    var languageApplyPending by remember { mutableStateOf(false) }

    // The effect increments its own key after 60 s, which restarts it, so it ticks once a minute
    // for as long as this composable stays composed.
    LaunchedEffect(clockTick) {
        delay(60_000L)
        clockTick++
    }

    // Rebuilt when parental access changes, with an authorizer taken from it; the old session
    // object and all its state are dropped with it.
    val zapSession = remember(parental) { LiveZapSession(parental.zapAuthorizer()) }
    // Parent of all live-section jobs so they can be cancelled together. Only its children are
    // cancelled, so it stays active; cancelling the job itself would make every later launch into
    // it start already cancelled.
    val liveJob = remember(scope) { Job(scope.coroutineContext[Job]) }
    // True only while a submit is suspended; the finally in submitZap clears it even on
    // cancellation.
    var zapInProgress by remember { mutableStateOf(false) }
    var zapBanner by remember { mutableStateOf<LiveChannel?>(null) }
    var zapBannerNonce by remember { mutableIntStateOf(0) }
    // The parental control's current session. Its connectionId and generation gate category
    // selection, zap rows and the settings load below, and it keys the zap refresh.
    val parentalSession by parental.control.changes.collectAsState()
    // Reloaded whenever the session changes. The previous settings stay until the new ones arrive,
    // and the value is null before the first load or when the session has no connection; the PIN
    // dialog then falls back to the Enabled status.
    val parentalSettings by produceState<ParentalSettings?>(null, parentalSession) {
        value = parentalSession.connectionId?.let { parental.control.settings(it) }
    }
    // Advanced when the parental watcher tears down live playback. It keys zapCategories, zapRows
    // and the zap refresh effect, so all three are rebuilt under the new permissions.
    var liveCatalogGeneration by remember { mutableIntStateOf(0) }
    // The current movies and series catalog loads; the section open, reload and close paths cancel
    // them, and so does disposal.
    var moviesLoadJob by remember { mutableStateOf<Job?>(null) }
    var seriesLoadJob by remember { mutableStateOf<Job?>(null) }

    /**
     * Restarts the home refresh. Only the newest call may write rawHomeState: each call takes a new
     * generation number, and a result is kept only if no later call has happened before it
     * finishes.
     */
    fun refreshHome() {
        // Cancelling stops the older coroutine only at a suspension point; the generation check
        // below also drops a result that arrives regardless.
        homeLoadJob?.cancel()
        val generation = ++homeLoadGeneration
        homeLoadJob = scope.launch {
            val loaded = homePresenter.load()
            // For example, calls taking generations 4 and 5: if load 4 returns after call 5
            // started, 4 != 5 and its result is dropped, so rawHomeState only ever holds the
            // newest load.
            if (generation == homeLoadGeneration) {
                rawHomeState = loaded
            }
        }
    }

    // Shows home and then starts a normal home refresh; home is already visible while the refresh
    // is running.
    fun returnToHome() {
        showHome = true
        refreshHome()
    }

    // Runs a local write through persistLocalAction in the composition scope and records the
    // outcome. For example, three failures in a row leave the counter at 3, and one success puts
    // it back to 0. The lambdas passed in also reassign screen state, so those screen changes
    // happen inside this coroutine, after the call that requested them has returned.
    fun writeLocalState(persist: suspend () -> Unit) {
        scope.launch {
            when (persistLocalAction(persist)) {
                LocalWriteResult.Saved -> localWriteFailureSequence = 0
                LocalWriteResult.Failed -> localWriteFailureSequence += 1
            }
        }
    }

    // Opens content only after the parental permit. permit returns either null, which ends the
    // attempt with nothing shown, or a confirm function; confirm is called last and only when the
    // action is still the newest and canStillOpen holds, because && stops at the first false.
    fun openWhenAllowed(
        connectionId: ConnectionId,
        content: ParentalContentRef,
        canStillOpen: () -> Boolean,
        open: () -> Unit,
    ) {
        // The number is taken before the coroutine starts. Two calls made before either permit
        // resolves take, say, 6 and 7; when the first finishes, 6 != 7, so only the second one
        // opens.
        val generation = openActionNumber + 1
        openActionNumber = generation
        scope.launch {
            val confirm = parental.permit(connectionId, content) ?: return@launch
            // Opens only if no newer action was started and the target is still valid.
            if (generation == openActionNumber && canStillOpen() && confirm()) {
                open()
            }
        }
    }

    // The result replaces the screen whenever it arrives, with no job kept. Overlapping loads are
    // not ordered: whichever finishes last wins.
    fun loadConnections() {
        scope.launch {
            connectionScreen = presenter.load()
        }
    }

    // Resets every collections field, including an open picker. It does not touch showHome;
    // callers choose where to go next.
    fun closeCollections() {
        collectionsRoute = null
        collectionsLastFocused = null
        collectionsLiveCache = null
        collectionsActive = false
        collectionPickerTarget = null
    }

    // Collections are closed and home hidden at once, so the content falls through to the
    // connection screens once no other section is showing.
    fun openConnections() {
        closeCollections()
        showHome = false
        // The connections screen is filled asynchronously. It keeps its previous value until the
        // load returns.
        loadConnections()
    }

    // The list screen coming back from a select or a submit makes the connection the active one,
    // so home is reloaded and shown.
    fun applyConnectionResult(next: ConnectionScreen) {
        // Any result replaces the screen. Only a List result also resets and reloads home.
        connectionScreen = next
        if (next is ConnectionScreen.List) {
            // homeBaseState is set directly because the effect deriving it from rawHomeState runs
            // only after the next recomposition; setting both to Loading keeps the previous
            // connection's home from showing meanwhile.
            homeBaseState = HomeState.Loading
            rawHomeState = HomeState.Loading
            refreshHome()
            showHome = true
        }
    }

    // startAdd is synchronous, so the add flow replaces the list without waiting.
    fun onConnectionAddRequested() {
        // Clearing the selection first means no list row stays marked while the add flow is shown.
        connectionFocusId = null
        connectionAddFocus = true
        connectionScreen = presenter.startAdd()
    }

    // Select runs in connectionScope. The finally clears the busy flag even when select throws or
    // the coroutine is cancelled, so the list does not stay locked after a failure.
    fun onConnectionRowSelected(row: ConnectionRow) {
        if (connectionOperationRunning) return
        connectionFocusId = row.id
        connectionAddFocus = false
        connectionOperationRunning = true
        connectionScope.launch {
            try {
                applyConnectionResult(presenter.select(row.id))
            } finally {
                connectionOperationRunning = false
            }
        }
    }

    // Edit has no busy guard. A null profile leaves the current screen unchanged.
    fun onConnectionRowEdit(row: ConnectionRow) {
        connectionFocusId = row.id
        connectionAddFocus = false
        scope.launch {
            presenter.profile(row.id)?.let { profile ->
                connectionScreen = presenter.edit(profile)
            }
        }
    }

    // Shows the delete confirmation synchronously; nothing is removed until
    // onConfirmConnectionDelete runs.
    fun onConnectionRowDelete(row: ConnectionRow) {
        connectionFocusId = row.id
        connectionAddFocus = false
        // The fallback is computed from the list as it is before deletion, so it can name a row
        // other than the removed one.
        connectionFallbackId = (connectionScreen as? ConnectionScreen.List)?.let { list ->
            connectionFallbackAfterRemoval(list.profiles, row.id)
        }
        connectionScreen = presenter.requestDelete(row)
    }

    // Interim screens from the callback replace the screen while the saved connection is tested,
    // and the returned screen replaces them at the end. No busy flag is set.
    fun onConnectionRowTest(row: ConnectionRow) {
        scope.launch {
            connectionScreen = presenter.testSaved(row.id) { screen -> connectionScreen = screen }
        }
    }

    fun onConnectionFormSubmit(form: ConnectionForm) {
        if (connectionOperationRunning) return
        connectionOperationRunning = true
        connectionScope.launch {
            try {
                val next = presenter.submit(form)
                // Masters are invalidated only when the save returned to the list and the form
                // carries an id; a form without an id skips this step.
                if (next is ConnectionScreen.List) form.id?.let(parental::invalidateMasters)
                applyConnectionResult(next)
            } finally {
                connectionOperationRunning = false
            }
        }
    }

    fun onConnectionFormTest(form: ConnectionForm) {
        scope.launch {
            // The test result replaces the screen without setting the busy flag, so a test can
            // overlap a submit. Interim screens from the callback are shown during the test.
            connectionScreen = presenter.testForm(form) { interim -> connectionScreen = interim }
        }
    }

    fun onConfirmConnectionDelete() {
        // Only a screen in the ConfirmDelete state can be confirmed; any other screen makes this a
        // no-op, as does an operation already running.
        val deletion = connectionScreen as? ConnectionScreen.ConfirmDelete ?: return
        if (connectionOperationRunning) return
        connectionOperationRunning = true
        // The row that keeps focus is recorded synchronously, before the coroutine starts, so it is
        // already set when the list comes back.
        connectionFocusId = connectionFallbackId
        connectionScope.launch {
            try {
                // The list returned by delete replaces the screen, and home is then reloaded.
                connectionScreen = presenter.delete(deletion.profile.id)
                refreshHome()
            } finally {
                // The operation flag is cleared whether the delete succeeded or failed.
                connectionOperationRunning = false
            }
        }
    }

    // Cancelling reloads the list, so the screen state changes only after this call returns.
    fun onCancelConnectionDelete() {
        loadConnections()
    }

    // Cancels every child of liveJob, which includes a running submitZap, but leaves
    // livePlaybackJob and the player alone; the session is invalidated afterwards.
    fun cancelZap() {
        zapOpen = false
        zapNotice = null
        // Only the children are cancelled, so liveJob stays active; cancelling the job itself would
        // make every later launch into it start already cancelled.
        liveJob.cancelChildren()
        zapSession.invalidate()
    }

    // Full live teardown in a fixed order: zap work first, then the playback job, so a pending
    // open cannot publish a screen after the player is released; the presenter is closed and
    // screen and mode are cleared last. This path releases the player, while preview switches and
    // zaps only stop it.
    fun closeLivePlayback() {
        cancelZap()
        zapSession.stopped()
        livePlaybackJob?.cancel()
        livePlaybackJob = null
        overlayAutoHide.cancel()
        playerController.release()
        playbackPresenter.close()
        livePlayback = null
        liveTvPlaybackMode = LiveTvPlaybackMode.None
    }

    fun returnFromLiveFullscreen() {
        // Recorded first, so the catalog can refocus this channel whether the preview is kept or
        // closed below.
        liveReturnFocusChannelId = playbackPresenter.currentChannelId()
        overlayAutoHide.cancel()
        // The next mode comes from the current one; only a Preview result can keep the player
        // running.
        val nextMode = liveTvPlaybackMode.returnFromFullscreen()
        // The preview keeps playing only when nothing is pending: no recovery and no zap in
        // flight.
        val canKeepPreview = nextMode == LiveTvPlaybackMode.Preview &&
            livePlayback != null &&
            !playerController.hasPendingRecovery() &&
            zapSession.request == null &&
            zapSession.state?.requested == null
        if (canKeepPreview) {
            cancelZap()
            liveTvPlaybackMode = nextMode
        } else {
            // Any other mode, or a pending recovery or zap, ends live playback completely.
            closeLivePlayback()
        }
    }

    /**
     * Handles back during live fullscreen playback. An open selector closes first; otherwise the
     * player drops back to the channel preview.
     */
    fun handleLiveBack() {
        // The state is read once into a local, so the selector check and the chosen action come
        // from one snapshot. With no screen present, this is treated as no selector open.
        val info = livePlayback?.info
        when (liveTvPlayerBackAction(info?.selector ?: PlaybackSelector.None)) {
            // Only the live playback screen state changes here. The live mode and overlay state
            // stay as they are.
            LiveTvPlayerBackAction.CloseSelector -> livePlayback = playbackPresenter.closeSelector()
            LiveTvPlayerBackAction.ReturnToPreview -> returnFromLiveFullscreen()
        }
    }

    // Cancelling the routing job means a result chosen just before closing never lands in the
    // guide.
    fun closeEpgSearch() {
        epgSearchJob?.cancel()
        epgSearchJob = null
        epgSearchOpen = false
    }

    // Closes the search first, then cancels a still-running open and clears guide state; the
    // presenter is cancelled last. Live playback is not restarted here.
    fun closeGuide() {
        closeEpgSearch()
        guideJob?.cancel()
        guideJob = null
        guideLoading = false
        guideReturnChannel = null
        guideScreen = null
        guidePresenter.cancel()
    }

    fun openGuide(loaded: LiveCatalogScreen.Loaded) {
        // Once the open has finished the job is inactive, so a later call reopens the guide from
        // the start.
        if (guideJob?.isActive == true) return
        // Remembered before closeLivePlayback below, so the catalog can refocus the channel that
        // was playing; with nothing playing the earlier value stays.
        playbackPresenter.currentChannelId()?.let { liveReturnFocusChannelId = it }
        // The guide never runs alongside live playback: any preview or fullscreen player is closed
        // first.
        closeLivePlayback()
        guideScrollSnapshot = null
        guideScreen = LiveGuideUiState.Idle
        guideJob = scope.launch {
            guideScreen = guidePresenter.open(
                connectionId = loaded.connectionId,
                categoryId = loaded.selectedCategoryId,
            )
        }
    }

    // Each screen the presenter passes to the callback replaces livePlayback too. The EPG version
    // then overwrites the screen from open, using the rows available at this moment.
    suspend fun openLiveChannel(loaded: LiveCatalogScreen.Loaded, channelId: LiveChannelId) {
        livePlayback = playbackPresenter.open(
            loaded.connectionId,
            loaded.selectedCategoryId,
            loaded.channels,
            channelId,
        ) { livePlayback = it }
        livePlayback = playbackPresenter.applyEpg(epgCoordinator.currentRows())
    }

    fun playChannelFromGuide(channelId: LiveChannelId) {
        // Guide playback needs a loaded catalog; without one the call does nothing.
        val screen = liveCatalogScreen as? LiveCatalogScreen.Loaded ?: return
        livePlaybackJob?.cancel()
        // Null when the channel is not in the presenter's list, in which case the parental watcher
        // has no channel to check.
        selectedChannel = catalogPresenter.liveChannels().firstOrNull { it.id == channelId }
        liveTvPlaybackMode = LiveTvPlaybackMode.FullscreenFromGuide
        livePlaybackJob = scope.launch { openLiveChannel(screen, channelId) }
    }

    // With a guide already open, as when fullscreen started from it, returning from fullscreen
    // uncovers it; otherwise the guide opens over a loaded catalog and closes the player on the
    // way.
    fun openGuideFromLivePlayer() {
        if (guideScreen != null) {
            returnFromLiveFullscreen()
        } else {
            (liveCatalogScreen as? LiveCatalogScreen.Loaded)?.let { openGuide(it) }
        }
    }

    // Plays a zap the session granted: the channel opens on its own in the zap's category and the
    // zap is bound to the attempt the player reports.
    suspend fun playGrantedZap(request: ZapRequest, row: LiveChannelRow, connectionId: ConnectionId) {
        // A zap scoped to a category opens there; any other scope falls back to the catalog's
        // selected category, and without a loaded catalog the zap is dropped.
        val categoryId = when (val zapScope = zapSession.state?.scope) {
            is ZapScope.Category -> zapScope.id
            else -> (liveCatalogScreen as? LiveCatalogScreen.Loaded)?.selectedCategoryId ?: return
        }
        // Binds the zap to the active attempt as soon as the player screen opens, before the
        // screen is published, so the player never shows an unbound attempt.
        val screen = playbackPresenter.openZap(request, categoryId, row) { attempt ->
            zapSession.bind(request, playbackPresenter.activeAttempt())
            livePlayback = attempt
        }
        // A null result keeps whatever screen the callback last published.
        livePlayback = screen ?: livePlayback
        when {
            // A failed open is reported as a failure signal for this row.
            screen is PlaybackScreen.Failure ->
                zapSession.signal(connectionId, row.id, screen.attempt, PlayerSignal.Failure)
            // No screen opened while this request is still current: close live playback.
            screen == null && zapSession.request === request -> closeLivePlayback()
        }
    }

    fun submitZap(command: ZapCommand) {
        // A zap needs a playing connection, fullscreen mode and a session for that same
        // connection; otherwise the command is ignored.
        val startedConnection = playbackPresenter.currentConnectionId() ?: return
        if (!liveTvPlaybackMode.isFullscreen ||
            zapSession.state?.connectionId != startedConnection
        ) return
        // Started undispatched as a child of liveJob, so submit begins at once and cancelZap can
        // cancel it while it is suspended.
        scope.launch(liveJob, CoroutineStart.UNDISPATCHED) {
            // Set inside the coroutine, but with UNDISPATCHED it is already true before submitZap
            // returns.
            zapInProgress = true
            val outcome = try {
                zapSession.submit(command)
            } finally {
                zapInProgress = false
            }
            // Ignore outcomes that arrive after leaving fullscreen or switching connection.
            if (!liveTvPlaybackMode.isFullscreen ||
                playbackPresenter.currentConnectionId() != startedConnection
            ) return@launch
            when (outcome) {
                is ZapOutcome.Granted -> {
                    val request = outcome.request
                    // A granted channel missing from the session's rows, or a request no longer
                    // authorized, ends without any change.
                    val row = zapSession.rows[request.channelId] ?: return@launch
                    if (!request.isAuthorized) return@launch
                    zapOpen = false
                    zapNotice = null
                    // The old job is cancelled and the player stopped before the session hears
                    // that playback stopped, so no earlier open can publish over the granted zap.
                    livePlaybackJob?.cancel()
                    overlayAutoHide.cancel()
                    playerController.stop()
                    zapSession.stopped()
                    // Started undispatched, so playGrantedZap has begun and livePlaybackJob holds
                    // it when this branch ends. It runs in scope rather than under liveJob, so
                    // cancelZap does not cancel it; closeLivePlayback reaches it through
                    // livePlaybackJob.
                    livePlaybackJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        playGrantedZap(request, row, startedConnection)
                    }
                }
                // Unchanged only closes the explorer; Superseded leaves everything as it is.
                ZapOutcome.Unchanged -> zapOpen = false
                ZapOutcome.Superseded -> Unit
                else -> {
                    val request = zapSession.request
                    // When the pending request turned out unauthorized and no channel is being
                    // requested, playback stops and the screen shows a failure for the active
                    // attempt.
                    if (request?.isAuthorized == false &&
                        zapSession.state?.requested == null
                    ) {
                        livePlaybackJob?.cancel()
                        playerController.stop()
                        zapSession.invalidate()
                        zapSession.stopped()
                        livePlayback = playbackPresenter.playerState(playbackPresenter.activeAttempt(), PlayerSignal.Failure)
                    }
                    // Every other outcome shows a notice: AmbiguousNumber gets its own text, all
                    // others the unavailable text.
                    zapNotice = if (outcome == ZapOutcome.AmbiguousNumber) {
                        R.string.zap_number_ambiguous
                    } else {
                        R.string.zap_unavailable
                    }
                    // Bumping the generation restarts the hide timer even when the same notice is
                    // already showing.
                    zapNoticeGeneration += 1
                }
            }
        }
    }

    fun onZapExplorerAction(action: ZapExplorerAction) {
        when (action) {
            ZapExplorerAction.Close -> zapOpen = false
            is ZapExplorerAction.Focus -> zapSession.focus(action.id)
            is ZapExplorerAction.Scope -> zapSession.scope(action.scope)
            is ZapExplorerAction.Submit -> submitZap(action.command)
        }
    }

    // A zap may prepare only while its attempt is still the one on screen, in the presenter and in
    // the zap session.
    fun mayPrepareZap(attempt: Long): Boolean {
        val preparing = livePlayback as? PlaybackScreen.Preparing
        return preparing != null && preparing.attempt == attempt && playbackPresenter.activeAttempt() == attempt &&
            zapSession.mayPrepare(attempt)
    }

    fun onLivePlayerSignal(attempt: Long, signal: PlayerSignal) {
        // Signals from an older attempt are ignored, so a stopped or replaced stream cannot change
        // the current screen.
        if (attempt != playbackPresenter.activeAttempt()) return
        val source = playbackPresenter.sourceForPlayer()
        // A source no longer authorized closes live playback at once, before any signal is
        // forwarded.
        if (source != null && !source.authorizedForTv()) {
            closeLivePlayback()
            return
        }
        // The signal reaches the zap session only when both the connection and the channel are
        // known.
        val failedConnection = playbackPresenter.currentConnectionId()
        if (failedConnection != null) {
            val failedChannel = playbackPresenter.currentChannelId()
            if (failedChannel != null) {
                zapSession.signal(failedConnection, failedChannel, attempt, signal)
            }
        }
        // A failure the controller does not present as recovery stops the player and tells the
        // session playback stopped.
        if (signal == PlayerSignal.Failure && !playerController.presentsRecovery(source, attempt)) {
            zapSession.stopped()
            playerController.stop()
        }
        // While zapping, a recovery rebuffer should not bring the overlay back.
        val hideOverlay = signal == PlayerSignal.Buffering && zapOpen &&
            playerController.hasPendingRecovery()
        // The signal's screen is applied first; when the overlay should stay hidden, a second call
        // hides it on top.
        livePlayback = playbackPresenter.playerState(attempt, signal)
        if (hideOverlay) {
            livePlayback = playbackPresenter.hideOverlay()
        }
        if (signal == PlayerSignal.Playing) {
            scope.launch {
                // recordPlaybackStarted returning true is what triggers the catalog preference
                // refresh; false leaves the catalog as it is.
                val startedAttempt = attempt
                // A live list closed meanwhile stays closed.
                if (playbackPresenter.recordPlaybackStarted(startedAttempt) && liveCatalogScreen != null) {
                    liveCatalogScreen = catalogPresenter.refreshPreferences()
                }
            }
        }
    }

    fun refreshZapSession(zapCategories: List<LiveCategoryRow>) {
        // Without a connection in the parental session, zap is cancelled and the session emptied.
        val connectionId = parentalSession.connectionId ?: run {
            cancelZap()
            zapSession.clear()
            return
        }
        // Rows by channel id; only ids the parental controls allow are kept in authorizedRows and
        // in the channel list built below.
        val rows = catalogPresenter.zapRows(connectionId).associateBy { row -> row.id }
        // Only rows the parental controls allow to be shown take part in zapping.
        val authorizedRows = rows.filterKeys { id ->
            parental.canPresent(connectionId, ParentalContentRef(CategoryCatalog.Live, id.value))
        }
        // Each category's position in the zap list. Channels sort by their primary category's
        // position, and sortedBy is stable, so within a category they keep the presenter's order.
        // For example, with News at 0 and Sports at 1, every Sports channel follows every News
        // channel, and a channel whose category is not listed gets Int.MAX_VALUE and sorts last.
        val categoryOrder = zapCategories.mapIndexed { index, category -> category.id to index }.toMap()
        val channels = catalogPresenter.liveChannels()
            .asSequence()
            .filter { channel -> channel.id in authorizedRows }
            .sortedBy { channel -> categoryOrder[channel.categoryId] ?: Int.MAX_VALUE }
            .map { channel ->
                ZapChannel(
                    id = channel.id,
                    number = channel.order,
                    categoryId = channel.categoryId,
                    additionalCategoryIds = channel.additionalCategoryIds,
                )
            }
            .toList()
        // The snapshot's revision is the current authorization epoch, and hidden category ids are
        // wrapped as LiveCategoryId.
        zapSession.update(
            ZapCatalogSnapshot(
                connectionId = connectionId,
                channels = channels,
                favorites = catalogPresenter.zapFavorites(connectionId),
                hiddenCategoryIds = catalogPresenter.zapHiddenCategories(connectionId).mapTo(mutableSetOf(), ::LiveCategoryId),
                revision = zapAuthorizationEpoch.toLong(),
            ),
            authorizedRows,
        )
        // After the update, a pending request the new snapshot does not authorize closes live
        // playback.
        if (zapSession.request?.isAuthorized == false) {
            closeLivePlayback()
        }
        // A stream already playing on this connection is reported to the session again as Playing,
        // so the rebuilt session knows which channel is tuned.
        val currentPlayback = livePlayback as? PlaybackScreen.Playing
        val playingChannelId = playbackPresenter.currentChannelId()
        if (currentPlayback != null && playingChannelId != null && playbackPresenter.currentConnectionId() == connectionId) {
            zapSession.signal(connectionId, playingChannelId, currentPlayback.attempt, PlayerSignal.Playing)
        }
    }

    fun liveChannelSelected(channel: LiveChannelRow, snapshot: LiveTvCatalogSnapshot) {
        // Needs a loaded catalog; the snapshot and focused channel are saved before the new
        // preview starts.
        val loaded = liveCatalogScreen as? LiveCatalogScreen.Loaded ?: return
        liveCatalogSnapshot = snapshot
        liveCatalogScreen = catalogPresenter.rememberFocusedChannel(channel.id)
        // The old preview job is cancelled and the player stopped before the new preview starts.
        // Without this, two previews could race, and the slower one would set the state for the
        // wrong channel.
        livePlaybackJob?.cancel()
        playerController.stop()
        selectedChannel = catalogPresenter.liveChannels().firstOrNull { it.id == channel.id }
        liveTvPlaybackMode = LiveTvPlaybackMode.Preview
        livePlaybackJob = scope.launch { openLiveChannel(loaded, channel.id) }
    }

    fun isPreviewPlaying(channelId: LiveChannelId?): Boolean =
        livePlayback != null &&
            playbackPresenter.currentChannelId() == channelId &&
            liveTvPlaybackMode == LiveTvPlaybackMode.Preview

    // Keeps the running preview player and attempt: only the mode changes and the overlay is
    // shown.
    fun switchPreviewToFullscreen(snapshot: LiveTvCatalogSnapshot) {
        liveCatalogSnapshot = snapshot
        liveTvPlaybackMode = LiveTvPlaybackMode.FullscreenFromPreview
        livePlayback = playbackPresenter.showOverlay()
    }

    // The catalog is reloaded before playback restarts, both in one coroutine.
    fun reloadLive() {
        scope.launch {
            // Both retries publish interim screens through their callbacks and then assign their
            // final screen; playback is retried only after the catalog retry returns.
            liveCatalogScreen = catalogPresenter.retry { liveCatalogScreen = it }
            livePlayback = playbackPresenter.retry { livePlayback = it }
        }
    }

    fun restartPlaybackJob() {
        // Cancelling first keeps an older retry from overwriting this one.
        livePlaybackJob?.cancel()
        livePlaybackJob = scope.launch {
            livePlayback = playbackPresenter.retry { livePlayback = it }
        }
    }

    // A pending category selection is current only if four things hold: no later selection took a
    // number, the parental session still names the same connection, its generation is unchanged,
    // and the target catalog is still Loaded.
    fun isParentalCategorySelectionCurrent(
        actionNumber: Int,
        catalog: CategoryCatalog,
        connectionId: ConnectionId,
        generation: Long,
    ): Boolean {
        if (actionNumber != catalogActionNumber) return false
        val currentSession = parental.control.changes.value
        val currentConnectionId = currentSession.connectionId ?: return false
        if (currentConnectionId != connectionId || currentSession.generation != generation) {
            return false
        }

        return when (catalog) {
            CategoryCatalog.Live -> liveCatalogScreen is LiveCatalogScreen.Loaded
            CategoryCatalog.Movies -> moviesScreen is MoviesScreen.Loaded
            CategoryCatalog.Series -> seriesScreen is SeriesScreen.Loaded
        }
    }

    fun selectParentalCategory(
        catalog: CategoryCatalog,
        categoryId: String,
        selectRequest: suspend () -> Unit,
    ) {
        // Nothing happens without a parental connection.
        val connectionId = parentalSession.connectionId ?: return
        val actionNumber = catalogActionNumber + 1
        catalogActionNumber = actionNumber
        // The session generation is captured now; any change of generation before a check runs
        // makes this selection stale.
        val generation = parentalSession.generation
        // Categories come from the connection's original categories for that catalog; when they
        // are not loaded, or the id is not among them, the selection is dropped.
        val categories = when (catalog) {
            CategoryCatalog.Live -> catalogPresenter.originalCategories(connectionId)?.let { groups ->
                forgeLiveCategorySource(groups)
            }
            CategoryCatalog.Movies -> moviesPresenter.originalCategories(connectionId)?.let { groups ->
                forgeMoviesCategorySource(groups)
            }
            CategoryCatalog.Series -> seriesPresenter.originalCategories(connectionId)?.let { groups ->
                forgeSeriesCategorySource(groups)
            }
        }?.categories ?: return
        val category = categories.find { it.id == categoryId } ?: return
        // A local function, so each later check reads the state at that moment rather than when it
        // was declared.
        fun current() = isParentalCategorySelectionCurrent(actionNumber, catalog, connectionId, generation)
        scope.launch {
            if (!current()) return@launch
            // Virtual categories skip the parental decision and are selected directly.
            if (category.isVirtual) {
                selectRequest()
                return@launch
            }
            // The pending action keeps the currency check so that it can revalidate later, for
            // example once a PIN has been entered.
            val action = TvParentalCategoryAction(
                connectionId,
                ParentalTarget.Category(catalog, category),
                { current() },
                selectRequest,
            )
            // Allowed selects at once; RequiresPin parks the action for the PIN dialog; the two
            // remaining decisions end without a selection or a message. Both selecting branches
            // re-check currency after the decision returns.
            when (action.decision(parental.control)) {
                ParentalDecision.Allowed -> if (current()) selectRequest()
                ParentalDecision.RequiresPin -> if (current()) pendingParentalAction = action
                ParentalDecision.UnresolvedIdentity,
                ParentalDecision.SecurityUnavailable,
                -> Unit
            }
        }
    }

    // Re-reads the projection of the catalog the unlocked category belongs to. For live TV the EPG
    // coordinator also receives the channels now authorized.
    suspend fun refreshParentalProjections(action: TvParentalCategoryAction) {
        when (action.target.catalog) {
            CategoryCatalog.Movies -> moviesScreen = moviesPresenter.refreshParentalProjection()
            CategoryCatalog.Series -> seriesScreen = seriesPresenter.refreshParentalProjection()
            CategoryCatalog.Live -> {
                liveCatalogScreen = catalogPresenter.refreshParentalProjection()
                epgCoordinator.updateAuthorizedChannels(action.id, catalogPresenter.liveChannels())
            }
        }
    }

    // Runs the action only while it is still the pending one, then clears it.
    fun handleParentalCategoryAction(action: TvParentalCategoryAction) {
        if (pendingParentalAction === action) {
            pendingParentalAction = null
            scope.launch {
                // resume receives the parental control and the refresh to run for the affected
                // catalog.
                action.resume(parental.control) { refreshParentalProjections(action) }
            }
        }
    }

    // Only the action that is still pending, by identity, may be unlocked.
    suspend fun unlockParentalCategory(action: TvParentalCategoryAction, code: String): ForgeParentalOutcome {
        if (pendingParentalAction !== action || !action.valid()) {
            return ForgeParentalOutcome.SecurityUnavailable
        }
        // The code goes to the parental control for the action's connection, and its result is
        // mapped to a dialog outcome.
        return forgeParentalOutcome(parental.control.unlock(action.id, code))
    }

    // Handles a chosen EPG search result: checks that the result is still authorised, resolves
    // the category and channel in the guide, and either goes through the parental category step
    // or lands on the programme directly.
    fun routeEpgSearchResult(item: EpgSearchResultItem, watch: Boolean) {
        val loaded = liveCatalogScreen as? LiveCatalogScreen.Loaded ?: return
        val deps = epgSearch ?: return
        val connectionId = loaded.connectionId
        // A newer result cancels routing of the previous one.
        epgSearchJob?.cancel()
        // Only lands if the same connection is still shown and the guide is open.
        suspend fun landOnProgramme(categoryId: LiveCategoryId) {
            if ((liveCatalogScreen as? LiveCatalogScreen.Loaded)?.connectionId != connectionId || guideScreen == null) {
                return
            }
            // showProgramme must return a Loaded guide; any other state ends without landing.
            val landed =
                guidePresenter.showProgramme(categoryId, item.channelId, item.startMillis) as? LiveGuideUiState.Loaded
                    ?: return
            // A channel missing from the landed rows counts as a refusal and leaves guideScreen
            // unchanged.
            val rowIndex = landed.rows.indexOfFirst { it.channelId == item.channelId }
            if (rowIndex < 0) {
                epgSearchRefusals += 1
                return
            }
            // With the programme in its row, focus goes to the programme cell; otherwise to the
            // channel cell, referenced at the programme's start time.
            val hasProgramme = landed.rows[rowIndex].programmes.any { it.id == item.programmeId }
            val focus =
                if (hasProgramme) {
                    GuideFocusNode(
                        zone = GuideFocusZone.Programme,
                        channelId = item.channelId,
                        programmeId = item.programmeId,
                        referenceMillis = item.startMillis,
                    )
                } else {
                    GuideFocusNode(
                        zone = GuideFocusZone.Channel,
                        channelId = item.channelId,
                        referenceMillis = item.startMillis,
                    )
                }
            guideScreen = landed
            guideScrollSnapshot = GuideScrollSnapshot(rowIndex, 0, focus, 0)
            // The search closes only after a successful landing.
            epgSearchOpen = false
            // With watch set, fullscreen playback of the channel starts from the guide after
            // landing.
            if (watch) playChannelFromGuide(item.channelId)
        }
        epgSearchJob = scope.launch {
            // A result no longer authorized counts as a refusal.
            if (!deps.stillAuthorized(connectionId, item)) {
                epgSearchRefusals += 1
                return@launch
            }
            val guideCategoryId = (guideScreen as? LiveGuideUiState.Loaded)?.categoryId
            // The guide's current category, the result's category, the loaded category ids and the
            // all-channels category are passed as candidates; locate returns the category that
            // holds the channel, or null.
            val candidates =
                epgSearchGuideCandidates(
                    guideCategoryId,
                    item.categoryId,
                    loaded.categories.map { it.id },
                    allChannelsCategory,
                )
            val location = guidePresenter.locate(candidates, item.channelId)
            if (location == null) {
                epgSearchRefusals += 1
                return@launch
            }
            // When the channel is found in the category already shown, landing goes straight on;
            // another category goes through the parental category step first, which may ask for a
            // PIN before landing.
            if (guideCategoryId == location) {
                landOnProgramme(location)
            } else {
                selectParentalCategory(CategoryCatalog.Live, location.value) {
                    landOnProgramme(location)
                }
            }
        }
    }

    // Tears down everything that belongs to the live section without deciding where to go next;
    // showHome and collectionsActive are left to the callers.
    fun closeLiveSection() {
        categoryManagerReturn = null
        closeLivePlayback()
        liveLoadJob?.cancel()
        closeGuide()
        epgCoordinator.cancel()
        catalogPresenter.cancel()
        zapPreviewChannel = null
        selectedChannel = null
        catalogLastFocused = null
        catalogLastFocusedCategory = null
        liveCatalogScreen = null
        liveCatalogSnapshot = null
        liveReturnFocusChannelId = null
        railReturnDestination = null
    }

    // The guide is closed and live child jobs are cancelled before the player stops, so no zap job
    // restarts playback. Ending with returnToHome reloads home, unless the live section was
    // entered from collections.
    fun leaveLiveSection() {
        // Read before closeLiveSection, so the branch below uses the value from before teardown.
        val collectionsWereOpen = collectionsActive
        closeLiveSection()
        collectionsActive = false
        if (!collectionsWereOpen) returnToHome()
    }

    // The EPG coordinator follows every live channel, while only the currently listed channels
    // count as visible. Each batch is applied to both the live catalog and the player screen.
    suspend fun startLiveEpg(loaded: LiveCatalogScreen.Loaded) {
        epgCoordinator.start(
            id = loaded.connectionId,
            live = catalogPresenter.liveChannels(),
            initiallyVisible = loaded.channels.map { it.id },
            update = { snapshot -> epgSnapshot = snapshot },
            rows = { rows ->
                liveCatalogScreen = catalogPresenter.applyEpg(rows)
                livePlayback = playbackPresenter.applyEpg(epgCoordinator.currentRows())
            },
            playingChannel = { playbackPresenter.currentChannelId() },
        )
    }

    // Closes any live playback, resets the live state and starts a coroutine that opens the live
    // catalog, then the guide or a preview of the requested channel.
    fun openLiveSection(
        connectionId: ConnectionId,
        channelId: LiveChannelId? = null,
        openGuideWhenReady: Boolean = false,
        fromCollections: Boolean = false,
    ) {
        // Any playback and earlier load or EPG start are stopped first, and focus and restore
        // state reset, so nothing from a previous live session reaches the new one.
        closeLivePlayback()
        collectionsActive = fromCollections
        liveCatalogSnapshot = null
        liveReturnFocusChannelId = null
        epgSnapshot = null
        liveLoadJob?.cancel()
        epgCoordinator.cancel()
        liveLoadJob = scope.launch {
            // The callback can run several times while the catalog loads. The guide data is
            // started for each Loaded screen without blocking that callback.
            liveCatalogScreen = catalogPresenter.open(connectionId) { screen ->
                liveCatalogScreen = screen
                // This launch is a child of the liveLoadJob coroutine, so cancelling liveLoadJob
                // stops these EPG starts too, and liveLoadJob stays active until they finish.
                if (screen is LiveCatalogScreen.Loaded) launch { startLiveEpg(screen) }
            }
            val loaded = liveCatalogScreen as? LiveCatalogScreen.Loaded
            // Only an open from collections builds the cache, with one row per live channel from
            // the presenter's full list.
            if (fromCollections && loaded != null) {
                collectionsLiveCache = ForgeCollectionsLiveCache(
                    connectionId = loaded.connectionId,
                    channels = catalogPresenter.liveChannels().map { channel ->
                        LiveChannelRow(
                            channel.id,
                            channel.name,
                            null,
                            channel.logoUrl != null,
                            channel.logoUrl,
                        )
                    },
                    complete = loaded.summary.skippedEntries == 0,
                )
            }
            // The guide, when asked for, opens before the channel step below.
            if (loaded != null && openGuideWhenReady) openGuide(loaded)
            val row = channelId?.let { requested ->
                loaded?.channels?.find { it.id == requested }
            }
            // A complete catalog that does not contain the requested channel at all means it is
            // gone.
            if (fromCollections && loaded != null && channelId != null && row == null &&
                loaded.summary.skippedEntries == 0 &&
                catalogPresenter.liveChannels().none { it.id == channelId }
            ) {
                // The notice is set before teardown and collectionsActive cleared; the collections
                // route is left as it was, so its page shows the message.
                collectionMessage = context.getString(R.string.collection_feedback_unavailable)
                closeLiveSection()
                collectionsActive = false
                return@launch
            }
            // The requested channel is focused and previewed; its return focus is set only after
            // openLiveChannel returns.
            if (loaded != null && row != null) {
                liveCatalogScreen = catalogPresenter.rememberFocusedChannel(row.id)
                selectedChannel = catalogPresenter.liveChannels().firstOrNull { it.id == row.id }
                liveTvPlaybackMode = LiveTvPlaybackMode.Preview
                openLiveChannel(loaded, row.id)
                liveReturnFocusChannelId = row.id
            }
        }
    }

    fun openCategoryManager(
        row: ConnectionRow,
        initialCatalog: CategoryCatalog? = null,
        initialCategoryId: String? = null,
    ) {
        // No manager without a preferences gateway, and a second open while one is shown is
        // ignored.
        if (categoryGateway == null || categoryManagerRoute != null) return
        val connectionId = row.id
        // Sources include only catalogs whose original categories are loaded;
        // forgeCategoryManagerSources also receives the connection type.
        val catalogs = forgeCategoryManagerSources(
            row.type,
            listOfNotNull(
                catalogPresenter.originalCategories(connectionId)?.let { forgeLiveCategorySource(it) },
                moviesPresenter.originalCategories(connectionId)?.let { forgeMoviesCategorySource(it) },
                seriesPresenter.originalCategories(connectionId)?.let { forgeSeriesCategorySource(it) },
            ),
        )
        // An initial category must exist in its catalog and must not be virtual.
        if (initialCatalog != null && catalogs.none { source ->
                source.catalog == initialCatalog &&
                    source.categories.any { category ->
                        category.id == initialCategoryId && !category.isVirtual
                    }
            }
        ) {
            // For example, asking for Movies category 12 when Movies has no category 12, or only a
            // virtual one, returns without opening. With no initial catalog the check is skipped.
            return
        }
        // A fresh open clears any return target and pending reload left by an earlier manager.
        categoryManagerReturn = null
        reloadCatalogs = false
        categoryManagerRoute = ForgeCategoryManagementRoute(
            connectionId = connectionId,
            connectionName = row.displayName,
            connectionType = row.type,
            sources = catalogs,
            initialCatalog = initialCatalog,
            initialCategoryId = initialCategoryId,
        )
    }

    fun manageCatalogCategory(connectionId: ConnectionId, catalog: CategoryCatalog, categoryId: String) {
        // Home supplies the row when it is Ready on the same connection; otherwise the row comes
        // from the connection list, and with neither the manager does not open.
        val ready = (homeState as? HomeState.Ready)?.takeIf { it.connectionId == connectionId }
        val row = if (ready != null) {
            ConnectionRow(connectionId, ready.connectionName, ready.connectionType, null)
        } else {
            (connectionScreen as? ConnectionScreen.List)
                ?.profiles
                ?.firstOrNull { it.id == connectionId }
        } ?: return
        openCategoryManager(row, catalog, categoryId)
    }

    fun closeCategoryManager() {
        val route = categoryManagerRoute ?: return
        // A manager opened on one category hands that category back to its catalog; one opened
        // without a category asks for a reload instead.
        val catalog = route.initialCatalog
        val categoryId = route.initialCategoryId
        if (catalog != null && categoryId != null) {
            categoryManagerReturn = catalog to categoryId
        } else {
            reloadCatalogs = true
        }
        categoryManagerRoute = null
    }

    fun applyVodProgressToDetails(progress: VodPlaybackProgress) {
        movieDetailsScreen = movieDetailsPresenter.applyProgress(progress)
    }

    fun applyPersistedVodProgress(progress: VodPlaybackProgress) {
        applyVodProgressToDetails(progress)
        val loadedMovies = moviesScreen as? MoviesScreen.Loaded
        val moviesConnectionId = loadedMovies?.connectionId
        // The movies list is only updated when the progress belongs to the connection it shows.
        if (moviesConnectionId != null && moviesConnectionId == progress.key.connectionId) {
            (moviesPresenter.applyPlaybackProgress(progress) as? MoviesScreen.Loaded)
                ?.takeIf { movies -> movies.connectionId == moviesConnectionId }
                ?.let { movies -> moviesScreen = movies }
        }
    }

    fun closeVodPlayback() {
        // The player position is read before release, since afterwards there is nothing to read; a
        // null snapshot or a null progress skips all progress handling.
        val progress = playerController.currentPositionSnapshot()?.let { snapshot ->
            vodPlaybackPresenter.progressSnapshot(snapshot.attempt, snapshot.positionMs, snapshot.durationMs)
        }
        vodPlaybackJob?.cancel()
        vodPlaybackJob = null
        overlayAutoHide.cancel()
        playerController.release()
        vodPlaybackPresenter.close()
        vodPlayback = null
        // The unsaved progress updates details immediately; the persisted result then updates
        // details again and the movies list.
        if (progress != null) {
            applyVodProgressToDetails(progress)
            scope.launch { applyPersistedVodProgress(vodPlaybackPresenter.persistProgress(progress)) }
        }
    }

    fun handleVodBack() {
        val info = vodPlayback?.info
        // An open selector closes first; only with no selector does back leave the player and save
        // progress.
        when (onDemandBackAction(info?.selector ?: PlaybackSelector.None)) {
            OnDemandBackAction.CloseSelector -> vodPlayback = vodPlaybackPresenter.closeSelector()
            OnDemandBackAction.ExitPlayer -> closeVodPlayback()
        }
    }

    fun closeMovieDetails() {
        // The counter advances on every close, even when no job is running, so each later open
        // sees a new value and a load still running drops its result.
        movieDetailsGeneration += 1
        movieDetailsJob?.cancel()
        movieDetailsJob = null
        movieDetailsPresenter.close()
        movieDetailsFocusNonce++
        movieDetailsLastFocused = null
        movieDetailsScreen = null
        movieDetailsConnectionId = null
    }

    fun applySeriesProgressToDetails(progress: SeriesEpisodePlaybackProgress?) {
        // Null is passed straight to the details presenter; only the list update below needs a
        // value.
        seriesDetailsScreen = seriesDetailsPresenter.applyProgress(progress)
    }

    fun applySeriesProgress(progress: SeriesEpisodePlaybackProgress?) {
        applySeriesProgressToDetails(progress)
        if (progress != null) {
            val currentSeries = seriesScreen as? SeriesScreen.Loaded
            // The series list changes only when the progress belongs to the connection it shows,
            // and only if the presenter still returns a Loaded list for that connection.
            if (currentSeries?.connectionId == progress.key.connectionId) {
                val updatedSeries = seriesPresenter.applyPlaybackProgress(progress)
                if (updatedSeries is SeriesScreen.Loaded && updatedSeries.connectionId == currentSeries.connectionId) {
                    seriesScreen = updatedSeries
                }
            }
        }
    }

    fun closeSeriesPlayback() {
        // Same order as closeVodPlayback: the position is read before release, and the persisted
        // result is applied after the unsaved one.
        val progress = playerController.currentPositionSnapshot()?.let { snapshot ->
            seriesPlaybackPresenter.progressSnapshot(snapshot.attempt, snapshot.positionMs, snapshot.durationMs)
        }
        seriesPlaybackJob?.cancel()
        seriesPlaybackJob = null
        overlayAutoHide.cancel()
        playerController.release()
        seriesPlaybackPresenter.close()
        seriesPlayback = null
        if (progress != null) {
            applySeriesProgress(progress)
            // persistProgress may return null; applySeriesProgress then updates only the details
            // presenter, with null.
            scope.launch { applySeriesProgress(seriesPlaybackPresenter.persistProgress(progress)) }
        }
    }

    fun handleSeriesBack() {
        val info = seriesPlayback?.info
        when (onDemandBackAction(info?.selector ?: PlaybackSelector.None)) {
            OnDemandBackAction.CloseSelector -> seriesPlayback = seriesPlaybackPresenter.closeSelector()
            OnDemandBackAction.ExitPlayer -> closeSeriesPlayback()
        }
    }

    // Series playback belongs to the details screen, so it is closed before the details presenter
    // is, and its final progress reaches the details presenter first.
    fun closeSeriesDetails() {
        // Playback is closed when either its screen or a still-running start job exists.
        if (seriesPlayback != null || seriesPlaybackJob != null) closeSeriesPlayback()
        seriesDetailsGeneration += 1
        seriesDetailsPresenter.close()
        seriesDetailsFocusNonce++
        seriesDetailsLastFocused = null
        seriesDetailsJob?.cancel()
        seriesDetailsJob = null
        seriesDetailsScreen = null
        seriesDetailsSnapshot = null
        seriesDetailsConnectionId = null
    }

    // VOD playback and movie details are closed before the list, so no player outlives the movies
    // section. Playback is closed before details, so the final progress is captured and applied
    // while the details presenter is still open.
    fun closeMovies() {
        categoryManagerReturn = null
        if (vodPlayback != null || vodPlaybackJob != null) closeVodPlayback()
        closeMovieDetails()
        // The details cache is cleared as well, so reopening the section loads details again.
        movieDetailsPresenter.clearCache()
        // Bumping the request generation makes a still-running open or reload drop its result.
        moviesRequestGeneration += 1
        moviesLoadJob?.cancel()
        moviesLoadJob = null
        moviesPresenter.cancel()
        moviesFocusNonce++
        moviesLastFocused = null
        moviesLastOpened = null
        moviesRetained = null
        moviesScreen = null
        moviesCatalogSnapshot = null
        railReturnDestination = null
    }

    // Mirrors closeMovies; series playback is closed inside closeSeriesDetails.
    fun closeSeries() {
        categoryManagerReturn = null
        closeSeriesDetails()
        seriesDetailsPresenter.clearCache()
        seriesRequestGeneration += 1
        seriesLoadJob?.cancel()
        seriesLoadJob = null
        seriesPresenter.cancel()
        seriesFocusNonce++
        seriesLastFocused = null
        seriesLastOpened = null
        seriesRetained = null
        seriesScreen = null
        seriesCatalogSnapshot = null
        railReturnDestination = null
    }

    fun reloadMovies() {
        // The connection name is taken from any current state so the Loading screen shows it; with
        // no screen it is null.
        val activeName = when (val screen = moviesScreen) {
            is MoviesScreen.Loaded -> screen.connectionName
            is MoviesScreen.Failure -> screen.connectionName
            is MoviesScreen.Loading -> screen.connectionName
            is MoviesScreen.Empty -> screen.connectionName
            null -> null
        }
        val request = ++moviesRequestGeneration
        moviesLoadJob?.cancel()
        val currentScreen = moviesScreen
        val loaded = currentScreen as? MoviesScreen.Loaded
        // The loaded screen is wrapped with its connection id and the current authorization epoch.
        // The helper also receives whether a reload was already in progress and any earlier
        // retained content, so repeated reloads can decide which content to keep.
        moviesRetained = forgeRetainOnRefresh(
            loaded?.let { ForgeRetainedContent(it, it.connectionId.value, zapAuthorizationEpoch) },
            currentScreen is MoviesScreen.Loading,
            moviesRetained,
        )
        // The screen switches to Loading synchronously; the retained content stays reachable
        // through refreshingFrom meanwhile.
        moviesScreen = MoviesScreen.Loading(activeName)
        // Results of requests superseded by a newer reload are dropped.
        moviesLoadJob = scope.launch {
            val next = moviesPresenter.refresh()
            // For example, reload A takes 3 and reload B takes 4; when A returns, 3 != 4 and
            // neither the retained content nor the screen is touched.
            if (request == moviesRequestGeneration) {
                moviesRetained = null
                moviesScreen = next
            }
        }
    }

    fun retryMovieDetails() {
        // Retry needs an existing details screen; its id, title and poster fill the Loading
        // screen.
        val current = movieDetailsScreen ?: return
        val request = ++movieDetailsGeneration
        movieDetailsJob?.cancel()
        movieDetailsScreen = VodMovieDetailsScreen.Loading(current.movieId, current.title, current.posterUrl)
        movieDetailsJob = scope.launch {
            val next = movieDetailsPresenter.retry()
            // A null retry result leaves the Loading screen in place.
            if (request == movieDetailsGeneration && next != null) {
                movieDetailsScreen = next
            }
        }
    }

    fun reloadSeries() {
        val currentConnectionName = when (val screen = seriesScreen) {
            is SeriesScreen.Loaded -> screen.connectionName
            is SeriesScreen.Empty -> screen.connectionName
            is SeriesScreen.Loading -> screen.connectionName
            is SeriesScreen.Failure -> screen.connectionName
            null -> null
        }
        val generation = ++seriesRequestGeneration
        seriesLoadJob?.cancel()
        val currentLoaded = seriesScreen as? SeriesScreen.Loaded
        // Same retention rule as movies: the Loaded screen, if any, is wrapped with its connection
        // and the current epoch.
        seriesRetained = forgeRetainOnRefresh(
            currentLoaded?.let { ForgeRetainedContent(it, it.connectionId.value, zapAuthorizationEpoch) },
            seriesScreen is SeriesScreen.Loading,
            seriesRetained,
        )
        seriesScreen = SeriesScreen.Loading(currentConnectionName)
        seriesLoadJob = scope.launch {
            val refreshed = seriesPresenter.refresh()
            // Results of superseded requests are dropped.
            if (generation == seriesRequestGeneration) {
                seriesRetained = null
                seriesScreen = refreshed
            }
        }
    }

    fun retrySeriesDetails() {
        val current = seriesDetailsScreen ?: return
        val generation = ++seriesDetailsGeneration
        seriesDetailsJob?.cancel()
        seriesDetailsScreen = SeriesDetailsScreen.Loading(
            seriesId = current.seriesId,
            title = current.title,
            posterUrl = current.posterUrl,
            episodeLabel = current.episodeLabel,
        )
        seriesDetailsJob = scope.launch {
            val updated = seriesDetailsPresenter.retry() ?: return@launch
            // Results of superseded requests are dropped.
            if (generation != seriesDetailsGeneration) return@launch
            seriesDetailsScreen = updated
            // When the retry yields loaded details and the series list is loaded, the list is told
            // about these details too.
            val loadedDetails = (updated as? SeriesDetailsScreen.Loaded)?.details ?: return@launch
            if (seriesScreen is SeriesScreen.Loaded) {
                seriesScreen = seriesPresenter.registerDetails(loadedDetails)
            }
        }
    }

    // Resets details and catalog restore state, takes a new request number and shows Loading with
    // the connection title before the presenter opens.
    fun openMoviesSection(connectionId: ConnectionId, title: String) {
        closeMovieDetails()
        movieDetailsOrigin = DetailsOrigin.Catalog
        moviesCatalogSnapshot = null
        val request = ++moviesRequestGeneration
        moviesLoadJob?.cancel()
        moviesPresenter.cancel()
        moviesRetained = null
        moviesScreen = MoviesScreen.Loading(title)
        moviesLoadJob = scope.launch {
            val screen = moviesPresenter.open(connectionId)
            // A newer request has superseded this one.
            if (request != moviesRequestGeneration) return@launch
            moviesScreen = screen
        }
    }

    fun openSeriesSection(connectionId: ConnectionId, title: String) {
        // closeSeries already bumps the request generation and cancels the old load, so the number
        // taken below is the newest.
        closeSeries()
        seriesDetailsOrigin = DetailsOrigin.Catalog
        seriesScreen = SeriesScreen.Loading(title)
        val request = ++seriesRequestGeneration
        seriesLoadJob = scope.launch {
            val screen = seriesPresenter.open(connectionId)
            // A newer request has superseded this one.
            if (request != seriesRequestGeneration) return@launch
            seriesScreen = screen
        }
    }

    // Opens movie details for a request: a Loading screen with the known title and poster shows at
    // once, and the loaded screen replaces it only if no newer open or close happened meanwhile.
    fun openMovieDetailsRequest(connectionId: ConnectionId, request: VodMovieDetailsRequest, origin: DetailsOrigin) {
        closeMovieDetails()
        movieDetailsOrigin = origin
        movieDetailsConnectionId = connectionId
        movieDetailsScreen = VodMovieDetailsScreen.Loading(
            movieId = request.movieId,
            title = request.title,
            posterUrl = request.posterUrl,
        )
        // Taken after closeMovieDetails, which already advanced the counter; for example 7 becomes
        // 8 on close and 9 here.
        val generation = ++movieDetailsGeneration
        movieDetailsJob = scope.launch {
            val screen = movieDetailsPresenter.open(connectionId, request)
            // Drop stale or missing results.
            if (generation != movieDetailsGeneration || screen == null) return@launch
            movieDetailsScreen = screen
        }
    }

    // Opens series details for a request, closing any earlier details (and their playback) first.
    fun openSeriesDetailsRequest(connectionId: ConnectionId, request: SeriesDetailsRequest, origin: DetailsOrigin) {
        closeSeriesDetails()
        seriesDetailsOrigin = origin
        seriesDetailsConnectionId = connectionId
        seriesDetailsScreen = SeriesDetailsScreen.Loading(
            seriesId = request.seriesId,
            title = request.title,
            posterUrl = request.posterUrl,
            episodeLabel = request.episodeLabel,
        )
        val generation = ++seriesDetailsGeneration
        seriesDetailsJob = scope.launch {
            val screen = seriesDetailsPresenter.open(connectionId, request)
            if (generation != seriesDetailsGeneration || screen == null) return@launch
            seriesDetailsScreen = screen
        }
    }

    // Opens movie details after the parental check; the open is dropped if the catalog screen
    // changed or details are already shown by then.
    fun openMovieDetails(movie: VodMovie, snapshot: MoviesCatalogSnapshot) {
        val loaded = moviesScreen as? MoviesScreen.Loaded ?: return
        // A catalog still waiting for its parental projection, or one the presenter may not
        // present, opens nothing.
        if (loaded.projectionPending || !moviesPresenter.canPresent(loaded)) return
        openWhenAllowed(
            loaded.connectionId,
            ParentalContentRef(CategoryCatalog.Movies, movie.id.value),
            {
                // This check runs after the parental check. The catalog must still be this exact
                // Loaded instance, and no details screen may have opened meanwhile.
                moviesScreen === loaded && movieDetailsScreen == null
            },
            {
                moviesCatalogSnapshot = snapshot
                moviesLastOpened = movie.id.value
                openMovieDetailsRequest(loaded.connectionId, VodMovieDetailsRequest.from(movie), DetailsOrigin.Catalog)
            },
        )
    }

    fun seriesItemSelected(item: SeriesItem, snapshot: SeriesCatalogSnapshot) {
        // The origin is set before the Loaded check, so it is Catalog even when nothing opens.
        seriesDetailsOrigin = DetailsOrigin.Catalog
        val loaded = seriesScreen as? SeriesScreen.Loaded ?: return
        if (loaded.projectionPending || !seriesPresenter.canPresent(loaded)) return
        openWhenAllowed(
            loaded.connectionId,
            ParentalContentRef(CategoryCatalog.Series, item.id.value),
            {
                // Only open while the same catalog screen is shown and no details are open.
                seriesScreen === loaded && seriesDetailsScreen == null
            },
            {
                seriesCatalogSnapshot = snapshot
                seriesLastOpened = item.id.value
                // Only from the continue-watching category does the request name an episode to
                // continue.
                val continueEpisode =
                    if (loaded.selectedCategoryId == continueWatchingSeriesCategory.id) {
                        seriesPresenter.continueWatchingEpisode(item.id)
                    } else {
                        null
                    }
                openSeriesDetailsRequest(
                    loaded.connectionId,
                    SeriesDetailsRequest.from(item, continueEpisode),
                    DetailsOrigin.Catalog,
                )
            },
        )
    }

    fun startVodPlayback(start: VodPlaybackStart) {
        // Details opened from home or collections carry their own connection; otherwise the loaded
        // catalog's is used.
        val connectionId = movieDetailsConnectionId ?: (moviesScreen as? MoviesScreen.Loaded)?.connectionId
        val loaded = movieDetailsScreen as? VodMovieDetailsScreen.Loaded
        val details = loaded?.details
        // Playback starts only with a connection, loaded details and a presenter that can play
        // them; otherwise the call does nothing.
        if (connectionId != null && loaded != null && details != null && vodPlaybackPresenter.canPlay(details)) {
            vodPlaybackJob?.cancel()
            // The presenter is closed before the new open, so its previous playback state is not
            // carried over.
            vodPlaybackPresenter.close()
            vodPlaybackJob = scope.launch {
                // Screens reported through the callback replace the current value; the screen
                // returned by open is assigned once the call completes. Resume progress comes from
                // the loaded details.
                vodPlayback = vodPlaybackPresenter.open(connectionId, details, start, loaded.playbackProgress) {
                    vodPlayback = it
                }
            }
        }
    }

    fun onVodPlayerProgress(snapshot: PlayerPositionSnapshot, reason: PlayerProgressReason) {
        scope.launch {
            // Completion is reported only when the player stopped because playback ended. Movie
            // screens are updated only from saved progress. A null save leaves both screens as
            // they are.
            val progress = vodPlaybackPresenter.recordProgress(
                attempt = snapshot.attempt,
                positionMs = snapshot.positionMs,
                durationMs = snapshot.durationMs,
                ended = reason == PlayerProgressReason.Ended,
            ) ?: return@launch
            applyPersistedVodProgress(progress)
        }
    }

    // Periodic snapshots record progress without the ended flag; a null save changes nothing.
    fun onVodPlayerSnapshot(snapshot: PlayerPositionSnapshot) {
        scope.launch {
            val progress = vodPlaybackPresenter.recordProgress(
                attempt = snapshot.attempt,
                positionMs = snapshot.positionMs,
                durationMs = snapshot.durationMs,
            ) ?: return@launch
            applyPersistedVodProgress(progress)
        }
    }

    fun restartVodPlayback() {
        vodPlaybackJob?.cancel()
        vodPlaybackJob = scope.launch {
            vodPlayback = vodPlaybackPresenter.retry { vodPlayback = it }
        }
    }

    fun startSeriesEpisodePlayback(
        episode: SeriesEpisode,
        start: SeriesEpisodePlaybackStart,
        snapshot: SeriesDetailsSnapshot,
    ) {
        // Connection preference as in startVodPlayback.
        val connectionId = seriesDetailsConnectionId ?: (seriesScreen as? SeriesScreen.Loaded)?.connectionId
        val loaded = seriesDetailsScreen as? SeriesDetailsScreen.Loaded
        if (connectionId != null && loaded != null && seriesPlaybackPresenter.canPlay(episode)) {
            // The details position is saved so the details view can restore it after playback.
            seriesDetailsSnapshot = snapshot
            seriesPlaybackJob?.cancel()
            seriesPlaybackPresenter.close()
            seriesPlaybackJob = scope.launch {
                // The final screen from open replaces any intermediate screen the callback
                // published. Saved progress is looked up by episode id and is null when none is
                // recorded.
                seriesPlayback = seriesPlaybackPresenter.open(
                    connectionId,
                    loaded.details.seriesId,
                    loaded.details.title,
                    episode,
                    start,
                    loaded.playbackProgressByEpisodeId[episode.id],
                ) { seriesPlayback = it }
            }
        }
    }

    // Depends on the details connection and the loaded details; either missing is passed as null.
    fun autoplayEpisode(): SeriesEpisode? =
        seriesPlaybackPresenter.autoplayEpisode(
            seriesDetailsConnectionId,
            (seriesDetailsScreen as? SeriesDetailsScreen.Loaded)?.details,
        )

    // Moves to another episode from the player: the current position is saved for the outgoing
    // episode, and the next one starts from its own saved position. An active job makes repeated
    // triggers do nothing until it finishes.
    fun episodeAction(episode: SeriesEpisode, next: Boolean) {
        // Without a position snapshot from the player, nothing is saved and no episode starts.
        val snapshot = playerController.currentPositionSnapshot() ?: return
        // A new transition starts only when no playback job is running, the source is authorized
        // for TV and the presenter may present the current episode.
        val job = seriesPlaybackJob
        val source = seriesPlaybackPresenter.sourceForPlayer()
        if ((job == null || !job.isActive) && source != null && source.authorizedForTv() &&
            seriesPlaybackPresenter.canPresentCurrent()
        ) {
            // Started undispatched, so seriesPlaybackJob is assigned and active before this call
            // returns; a second press while the transition suspends is then refused by the check
            // above.
            seriesPlaybackJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // The player is stopped once the episode changes, so the old stream does not
                // overlap the next episode's preparation.
                val onEpisodeChanged = { playerController.stop() }
                val onProgressPersisted = { progress: SeriesEpisodePlaybackProgress -> applySeriesProgress(progress) }
                val transition = if (next) {
                    seriesPlaybackPresenter.nextEpisode(
                        snapshot.attempt, snapshot.positionMs, snapshot.durationMs, episode,
                        onEpisodeChanged, onProgressPersisted,
                    ) { seriesPlayback = it }
                } else {
                    seriesPlaybackPresenter.previousEpisode(
                        snapshot.attempt, snapshot.positionMs, snapshot.durationMs, episode,
                        onEpisodeChanged, onProgressPersisted,
                    ) { seriesPlayback = it }
                } ?: return@launch
                // The outgoing episode's saved progress is applied before the new screen is
                // published.
                transition.outgoingProgress?.let { applySeriesProgress(it) }
                // A null screen keeps what the callback last published.
                transition.screen?.let { seriesPlayback = it }
            }
        }
    }

    fun onSeriesPlayerProgress(snapshot: PlayerPositionSnapshot, reason: PlayerProgressReason) {
        scope.launch {
            // The Ended reason is passed as a flag. A null result leaves the screens and the store
            // untouched; otherwise the returned progress, not the raw snapshot, is applied.
            seriesPlaybackPresenter.recordProgress(
                attempt = snapshot.attempt,
                positionMs = snapshot.positionMs,
                durationMs = snapshot.durationMs,
                ended = reason == PlayerProgressReason.Ended,
            )?.let { progress -> applySeriesProgress(progress) }
        }
    }

    fun onSeriesPlayerSnapshot(snapshot: PlayerPositionSnapshot) {
        scope.launch {
            // Unlike a close, screens change only after the save returns non-null.
            seriesPlaybackPresenter.recordProgress(
                attempt = snapshot.attempt,
                positionMs = snapshot.positionMs,
                durationMs = snapshot.durationMs,
            )?.let { progress -> applySeriesProgress(progress) }
        }
    }

    fun restartSeriesPlayback() {
        seriesPlaybackJob?.cancel()
        seriesPlaybackJob = scope.launch {
            seriesPlayback = seriesPlaybackPresenter.retry { seriesPlayback = it }
        }
    }

    // With a loaded movie list the change goes through the list presenter, so the list's flag
    // changes too; without one the details presenter updates the state on its own.
    fun toggleMovieDetailsFavorite() {
        val loaded = movieDetailsScreen as? VodMovieDetailsScreen.Loaded ?: return
        writeLocalState {
            if (moviesScreen is MoviesScreen.Loaded) {
                // The list presenter toggles and returns the new user state; the list is re-read
                // and the details take that state when one was returned.
                val state = moviesPresenter.toggleFavorite(loaded.movieId)
                moviesScreen = moviesPresenter.currentScreen()
                if (state != null) movieDetailsScreen = movieDetailsPresenter.applyMovieUserState(state)
            } else {
                movieDetailsScreen = movieDetailsPresenter.toggleFavorite()
            }
        }
    }

    // Sets the watched flag to the opposite of what the details show rather than flipping it in
    // the presenter; the details state follows the list when the list is loaded.
    fun toggleMovieDetailsWatched() {
        val loaded = movieDetailsScreen as? VodMovieDetailsScreen.Loaded ?: return
        // explicitlyWatched true gives false; false or a missing user state gives true.
        val value = loaded.movieUserState?.explicitlyWatched != true
        writeLocalState {
            if (moviesScreen is MoviesScreen.Loaded) {
                val state = moviesPresenter.setWatched(loaded.movieId, value)
                moviesScreen = moviesPresenter.currentScreen()
                // Otherwise the returned user state is applied with true as its second argument.
                if (state != null) movieDetailsScreen = movieDetailsPresenter.applyMovieUserState(state, true)
            } else {
                movieDetailsScreen = movieDetailsPresenter.setWatched(value)
            }
        }
    }

    // The series variants: with a loaded list the list presenter records the change and the
    // details re-read their user state; otherwise the details presenter records it alone.
    fun toggleSeriesDetailsFavorite() {
        val loaded = seriesDetailsScreen as? SeriesDetailsScreen.Loaded ?: return
        writeLocalState {
            if (seriesScreen !is SeriesScreen.Loaded) {
                seriesDetailsScreen = seriesDetailsPresenter.toggleFavorite()
            } else {
                seriesPresenter.toggleFavorite(loaded.seriesId)
                seriesScreen = seriesPresenter.currentScreen()
                seriesDetailsScreen = seriesDetailsPresenter.refreshUserState()
            }
        }
    }

    fun toggleSeriesDetailsWatched() {
        val loaded = seriesDetailsScreen as? SeriesDetailsScreen.Loaded ?: return
        // Watched gives false; any other WatchedState gives true.
        val watched = loaded.seriesWatchedState != WatchedState.Watched
        writeLocalState {
            if (seriesScreen !is SeriesScreen.Loaded) {
                seriesDetailsScreen = seriesDetailsPresenter.setSeriesWatched(watched)
            } else {
                seriesScreen = seriesPresenter.setSeriesWatched(loaded.details, watched)
                seriesDetailsScreen = seriesDetailsPresenter.refreshUserState()
            }
        }
    }

    // Same split as toggleSeriesDetailsWatched, applied to one season.
    fun setSeasonWatched(seasonNumber: Int, watched: Boolean) {
        val loaded = seriesDetailsScreen as? SeriesDetailsScreen.Loaded ?: return
        writeLocalState {
            if (seriesScreen !is SeriesScreen.Loaded) {
                seriesDetailsScreen = seriesDetailsPresenter.setSeasonWatched(seasonNumber, watched)
            } else {
                seriesScreen = seriesPresenter.setSeasonWatched(loaded.details, seasonNumber, watched)
                seriesDetailsScreen = seriesDetailsPresenter.refreshUserState()
            }
        }
    }

    // Same split again, applied to a single episode.
    fun setEpisodeWatched(episodeId: com.melsazo.app.shared.catalog.series.SeriesEpisodeId, watched: Boolean) {
        val loaded = seriesDetailsScreen as? SeriesDetailsScreen.Loaded ?: return
        writeLocalState {
            if (seriesScreen !is SeriesScreen.Loaded) {
                seriesDetailsScreen = seriesDetailsPresenter.setEpisodeWatched(episodeId, watched)
            } else {
                seriesScreen = seriesPresenter.setEpisodeWatched(loaded.seriesId, episodeId, watched)
                seriesDetailsScreen = seriesDetailsPresenter.refreshUserState()
            }
        }
    }

    // Opens a collection item: checks parental permission and the current route, then either
    // starts live playback or opens the movie or series details.
    fun openCollectionItem(route: ForgeCollectionsRoute, catalog: ForgeCollectionCatalog, reference: CollectionItemRef) {
        // All checks and loads run in a coroutine, so this function returns without waiting for
        // the item to open.
        scope.launch {
            // Nothing opens if the parental permit is refused or the collections route changed
            // since the click.
            if (parental.permit(route.connectionId, reference.parentalRef()) == null || collectionsRoute != route) {
                return@launch
            }
            // The plan comes from the reference and the catalog's availability for it.
            when (val plan = forgeCollectionOpenPlan(reference, catalog.availability(reference))) {
                ForgeCollectionOpenPlan.Unavailable -> {
                    collectionMessage = context.getString(R.string.collection_unavailable_hint)
                }
                is ForgeCollectionOpenPlan.PlayLive -> {
                    // A Loading catalog with the route's name shows immediately, before the live
                    // section opens from collections.
                    liveCatalogScreen = LiveCatalogScreen.Loading(connectionName = route.connectionName)
                    // The requested channel is previewed once the catalog has loaded.
                    openLiveSection(route.connectionId, plan.channelId, fromCollections = true)
                }
                is ForgeCollectionOpenPlan.MovieDetails,
                is ForgeCollectionOpenPlan.SeriesDetails -> {
                    val collectedImage = catalog.info(reference)
                    // Cached metadata is read only when the collected info lacks a title or an
                    // image.
                    val cached = if (collectedImage?.title != null && collectedImage.imageUrl != null) {
                        null
                    } else {
                        catalog.cachedMetadata(reference)
                    }
                    // The route or home state may have changed while the metadata was loading.
                    val readyState = homeState as? HomeState.Ready
                    if (!route.belongsTo(readyState?.connectionId) ||
                        collectionsRoute?.detailId != route.detailId
                    ) {
                        return@launch
                    }
                    // The title falls back from the collected title to the cached one, then to a
                    // generic movie or series label.
                    val fallbackTitle = collectedImage?.title ?: cached?.title ?: context.getString(
                        when (reference.type) {
                            CollectionItemType.Movie -> R.string.collection_type_movie
                            else -> R.string.collection_type_series
                        },
                    )
                    // The image falls back from the collected image to the cached poster, passed
                    // through forgeCollectionImageUrl.
                    val fallbackImageUrl = collectedImage?.imageUrl ?: forgeCollectionImageUrl(cached?.posterUrl)
                    // The route and the permit are checked again because the metadata lookup above
                    // may have suspended.
                    if (collectionsRoute != route ||
                        parental.permit(route.connectionId, reference.parentalRef()) == null
                    ) {
                        return@launch
                    }
                    // This branch only handles MovieDetails and SeriesDetails, so the plan is
                    // matched again to reach the typed ids. The origin is recorded as Collections
                    // so back can tell these details were opened from collections.
                    when (plan) {
                        is ForgeCollectionOpenPlan.MovieDetails -> openMovieDetailsRequest(
                            route.connectionId,
                            VodMovieDetailsRequest(plan.movieId, fallbackTitle, fallbackImageUrl),
                            DetailsOrigin.Collections,
                        )
                        is ForgeCollectionOpenPlan.SeriesDetails -> openSeriesDetailsRequest(
                            route.connectionId,
                            SeriesDetailsRequest(plan.seriesId, fallbackTitle, fallbackImageUrl),
                            DetailsOrigin.Collections,
                        )
                        ForgeCollectionOpenPlan.Unavailable,
                        is ForgeCollectionOpenPlan.PlayLive -> Unit
                    }
                }
            }
        }
    }

    /**
     * Sends a home selection to its section or item. Section shortcuts open at once. Single
     * channels, movies and series go through openWhenAllowed and share its action number, so only
     * the latest of these item opens can finish.
     */
    fun openHomeTarget(currentHome: HomeState.Ready, target: HomeNavigationTarget) {
        // Captured by identity at call time; currentHomeTarget compares against it later.
        val capturedHome = homeState
        // A delayed open still applies only if four things hold: the same home state is current,
        // home is visible, no settings are shown, and the parental control is still on this home's
        // connection. If the connection changes while the permit is pending, nothing opens.
        fun currentHomeTarget(): Boolean =
            homeState === capturedHome &&
                showHome &&
                !showSettings &&
                currentHome.connectionId == parental.control.changes.value.connectionId

        when (target) {
            // Section shortcuts skip openWhenAllowed and leave the action number as it is. Only the
            // item targets below are parental-checked and counted as actions.
            is HomeNavigationTarget.Section -> when (target.shortcut) {
                HomeShortcut.LiveTv -> {
                    // A Loading live catalog with the connection name shows before openLiveSection
                    // starts its load.
                    liveCatalogScreen = LiveCatalogScreen.Loading(currentHome.connectionName)
                    openLiveSection(currentHome.connectionId)
                }
                HomeShortcut.Movies -> openMoviesSection(currentHome.connectionId, currentHome.connectionName)
                HomeShortcut.Series -> openSeriesSection(currentHome.connectionId, currentHome.connectionName)
            }
            is HomeNavigationTarget.LiveChannel -> openWhenAllowed(
                currentHome.connectionId,
                ParentalContentRef(CategoryCatalog.Live, target.channelId.value),
                { currentHomeTarget() && liveCatalogScreen == null },
                {
                    liveCatalogScreen = LiveCatalogScreen.Loading(currentHome.connectionName)
                    openLiveSection(currentHome.connectionId, target.channelId)
                },
            )
            // Opens movie details straight from Home. It records the Home origin and the
            // connection before loading; the Loading screen reuses the title and poster already
            // known from Home.
            is HomeNavigationTarget.MovieDetails -> openWhenAllowed(
                currentHome.connectionId,
                ParentalContentRef(CategoryCatalog.Movies, target.movieId.value),
                { currentHomeTarget() && movieDetailsScreen == null },
                {
                    openMovieDetailsRequest(
                        currentHome.connectionId,
                        VodMovieDetailsRequest(target.movieId, target.title, target.posterUrl),
                        DetailsOrigin.Home,
                    )
                },
            )
            // Opens series details from Home, carrying the episode fields from the navigation
            // target into the request. Series details are not opened over a details screen that is
            // already showing.
            is HomeNavigationTarget.SeriesDetails -> openWhenAllowed(
                currentHome.connectionId,
                ParentalContentRef(CategoryCatalog.Series, target.seriesId.value),
                { currentHomeTarget() && seriesDetailsScreen == null },
                {
                    openSeriesDetailsRequest(
                        currentHome.connectionId,
                        SeriesDetailsRequest(
                            seriesId = target.seriesId,
                            title = target.title,
                            posterUrl = target.posterUrl,
                            preferredEpisodeId = target.episodeId,
                            knownSeasonNumber = target.seasonNumber,
                            knownEpisodeNumber = target.episodeNumber,
                        ),
                        DetailsOrigin.Home,
                    )
                },
            )
        }
    }

    // True only when home is the sole page: no update, settings, manager, collections, section,
    // details or playback, no busy connection, and no running live, VOD or series job. Both the
    // history refocus and the continue-watching resolve ask it.
    fun canResolveHistory(): Boolean =
        requiredUpdate == null && showHome && !showSettings && !railSuppressed && !connectionOperationRunning &&
            categoryManagerRoute == null && collectionsRoute == null && liveCatalogScreen == null &&
            liveLoadJob?.isActive != true && guideScreen == null && moviesScreen == null && seriesScreen == null &&
            movieDetailsScreen == null && seriesDetailsScreen == null && livePlayback == null &&
            !liveTvPlaybackMode.isFullscreen && vodPlayback == null && seriesPlayback == null &&
            selectedChannel == null && livePlaybackJob?.isActive != true &&
            vodPlaybackJob?.isActive != true && seriesPlaybackJob?.isActive != true
    LaunchedEffect(parental) {
        // On every parental session, live playback of a channel the session no longer allows is
        // torn down; other playback stays.
        parental.control.changes.collect { session ->
            val channel = selectedChannel ?: return@collect
            val connectionId = session.connectionId ?: return@collect
            if (!parental.canPresent(connectionId, ParentalContentRef(CategoryCatalog.Live, channel.id.value))) {
                // This teardown stops rather than releases the player; the generation bump
                // rebuilds zap categories and rows.
                liveJob.cancelChildren()
                zapSession.invalidate()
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
    // Recomputed when the loaded catalog or the live generation changes, counting only channels
    // the parental controls allow.
    val zapCategories = remember(loadedCatalog, liveCatalogGeneration) {
        if (loadedCatalog == null) {
            emptyList()
        } else {
            val connectionId = loadedCatalog.connectionId
            val channels = catalogPresenter.liveChannels().filter { channel ->
                parental.canPresent(connectionId, ParentalContentRef(CategoryCatalog.Live, channel.id.value))
            }
            // Counts every channel once per category it belongs to, primary and additional. For
            // example, channel A in News with extra category Sports and channel B in News give
            // News 2 and Sports 1.
            val channelCounts = mutableMapOf<Any, Int>()
            for (channel in channels) {
                for (categoryId in channel.additionalCategoryIds + channel.categoryId) {
                    channelCounts[categoryId] = (channelCounts[categoryId] ?: 0) + 1
                }
            }
            // Rows get their counted totals, 0 when absent, before zapPickableCategories filters
            // them; hidden categories are removed last.
            zapPickableCategories(
                loadedCatalog.categories.map { row -> row.copy(channelCount = channelCounts[row.id] ?: 0) }
            ).filter { row ->
                row.id.value !in catalogPresenter.zapHiddenCategories(connectionId)
            }
        }
    }
    // Runs the zap refresh whenever the catalog, its zap categories, the live generation or the
    // parental session changes.
    LaunchedEffect(loadedCatalog, zapCategories, liveCatalogGeneration, parentalSession) {
        refreshZapSession(zapCategories)
    }
    // Zap rows limited to channels the current parental session may show.
    val zapRows = remember(zapSession.rows, liveCatalogGeneration, parentalSession) {
        parentalSession.connectionId
            ?.takeIf { connectionId -> connectionId == zapSession.state?.connectionId }
            ?.let { connectionId ->
                zapSession.rows.filterKeys { channelId ->
                    parental.canPresent(connectionId, ParentalContentRef(CategoryCatalog.Live, channelId.value))
                }
            } ?: emptyMap()
    }
    // Each nonce change clears the banner.
    LaunchedEffect(zapBannerNonce) {
        zapBanner = null
    }
    var zapPickerCategory by remember { mutableStateOf<String?>(null) }
    var zapPickerFocusNonce by remember { mutableIntStateOf(0) }

    LaunchedEffect(parental) {
        parental.control.changes.collect {
            // Any parental change closes open series details and their playback, then re-reads the
            // series list if one is shown.
            if (seriesDetailsScreen != null || seriesPlayback != null) {
                closeSeriesDetails()
            }
            seriesScreen = seriesScreen?.let { seriesPresenter.currentScreen() }
        }
    }
    // Pushes loaded movie and series catalogs into their screens while those screens are open.
    // Pending movie and series loads are cancelled, and the projections unbound, when a presenter
    // or the scope changes, or this leaves composition.
    DisposableEffect(moviesPresenter, seriesPresenter, scope) {
        // Projection updates are applied only while the matching catalog is open, and each one
        // drops retained content.
        moviesPresenter.projection.bind(scope) { screen ->
            if (moviesScreen != null) {
                moviesRetained = null
                moviesScreen = screen
            }
        }
        seriesPresenter.projection.bind(scope) { screen ->
            if (seriesScreen != null) {
                seriesRetained = null
                seriesScreen = screen
            }
        }
        onDispose {
            moviesLoadJob?.cancel()
            seriesLoadJob?.cancel()
            // The movies projection is unbound before the series one. Both are always unbound on
            // this path, even when the series screen was never opened.
            moviesPresenter.projection.unbind()
            seriesPresenter.projection.unbind()
        }
    }
    LaunchedEffect(parental) {
        parental.control.changes.collect {
            // Re-reads both catalogs from their presenters so the parental change applies; closed
            // catalogs stay null.
            moviesScreen = moviesScreen?.let { moviesPresenter.currentScreen() }
            seriesScreen = seriesScreen?.let { seriesPresenter.currentScreen() }
        }
    }
    val currentMoviesScreen = moviesScreen
    // A Loaded catalog the presenter may no longer present is shown as Loading with its name,
    // unless it is still loading movies.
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
    DisposableEffect(Unit) {
        // On leaving composition the presenters are closed or cancelled and the player stopped;
        // this path uses stop, not release.
        onDispose {
            homeLoadJob?.cancel()
            selectedChannel = null
            overlayAutoHide.cancel()
            playerController.stop()
            playbackPresenter.close()
            vodPlaybackPresenter.close()
            seriesPlaybackPresenter.close()
            catalogPresenter.cancel()
            epgCoordinator.cancel()
            guidePresenter.cancel()
            moviesPresenter.cancel()
            movieDetailsPresenter.close()
            seriesPresenter.cancel()
            seriesDetailsPresenter.close()
        }
    }

    ObserveCategoryPreferences(
        categoryPreferences,
        (liveCatalogScreen as? LiveCatalogScreen.Loaded)?.connectionId,
        CategoryCatalog.Live,
    ) { connectionId, preferences ->
        liveCatalogScreen = catalogPresenter.applyCategoryPreferences(connectionId, preferences)
        // The guide is re-read from its presenter so it follows the new category preferences.
        guideScreen = guideScreen?.let { guidePresenter.current() }
    }
    // Retries the guide whenever the EPG snapshot reports a new update time; a closed guide stays
    // null.
    LaunchedEffect(epgSnapshot?.lastUpdatedMillis) {
        guideScreen = guideScreen?.let { guidePresenter.retry() }
    }
    ObserveCategoryPreferences(
        categoryPreferences,
        (moviesScreen as? MoviesScreen.Loaded)?.connectionId,
        CategoryCatalog.Movies,
    ) { connectionId, preferences ->
        moviesScreen = moviesPresenter.applyCategoryPreferences(connectionId, preferences)
    }
    ObserveCategoryPreferences(
        categoryPreferences,
        (seriesScreen as? SeriesScreen.Loaded)?.connectionId,
        CategoryCatalog.Series,
    ) { connectionId, preferences ->
        seriesScreen = seriesPresenter.applyCategoryPreferences(connectionId, preferences)
    }

    LaunchedEffect(Unit) {
        // The connection list loads first, then home; join keeps this effect suspended until that
        // home load ends, though the load itself runs in scope.
        connectionScreen = presenter.load()
        refreshHome()
        homeLoadJob?.join()
    }
    LaunchedEffect(rawHomeState, parental) {
        // Re-derived whenever the raw state or the parental access changes.
        homeBaseState = parental.home(rawHomeState)
    }
    // Both are read through updated state so the long collection below calls the newest function
    // and lambda without restarting.
    val currentCanResolveHistory by rememberUpdatedState(::canResolveHistory)
    val currentResolveHomeCatalog by rememberUpdatedState(resolveHomeCatalog)
    LaunchedEffect(parental) {
        // Runs on session emissions only, including the current session when collection starts. A
        // Ready home with nothing else on screen has both catalogs resolved before the history is
        // marked loaded; if any condition fails, the next session change tries again.
        parental.control.changes.collect { session ->
            val ready = rawHomeState as? HomeState.Ready ?: return@collect
            if (!currentCanResolveHistory()) return@collect
            currentResolveHomeCatalog(ready.connectionId, CategoryCatalog.Movies)
            currentResolveHomeCatalog(ready.connectionId, CategoryCatalog.Series)
            continueWatchingLoaded = true
        }
    }
    // Keyed on homeState and showHome. When home is not Ready, hidden or without a metadata store,
    // the previous value stays rather than being cleared.
    val localHomeMeta by produceState(emptyMap<String, HomeItemMeta>(), homeState, showHome) {
        val ready = homeState as? HomeState.Ready
        if (mediaMetadata != null && ready != null && showHome) {
            value = resolveHomeMetadata(mediaMetadata, ready)
        }
    }
    var cinematicFocusedKey by remember { mutableStateOf<String?>(null) }
    // Tagged with connection and stable key so homeMeta can ignore a result from another
    // connection.
    var enrichedMeta by remember { mutableStateOf<Triple<ConnectionId, String, CachedMediaMetadata>?>(null) }
    // Null when home is not Ready or hidden, which ends any running enrichment through the effect
    // below.
    val enrichmentTarget = remember(homeState, cinematicFocusedKey, showHome) {
        (homeState as? HomeState.Ready)
            ?.takeIf { showHome }
            ?.let { ready -> cinematicHomeEnrichmentTarget(ready, cinematicFocusedKey) }
    }
    // Each result replaces the previous value, tagged with connection and stable key so stale
    // results can be told apart. Lookup failures are ignored; cancellation still propagates.
    LaunchedEffect(enrichmentTarget, metadataEnrichment) {
        if (enrichmentTarget != null && metadataEnrichment != null) {
            try {
                metadataEnrichment.observe(enrichmentTarget.key, fallbackTitle = enrichmentTarget.title)
                    .collect { local ->
                        val metadata = local.metadata ?: return@collect
                        enrichedMeta = Triple(enrichmentTarget.key.connectionId, enrichmentTarget.stableKey, metadata)
                    }
            } catch (cancellation: kotlinx.coroutines.CancellationException) {
                throw cancellation
            } catch (_: Exception) {
            }
        }
    }
    // Local metadata with the enriched entry merged in by stable key, when the enrichment belongs
    // to home's connection. For example, local entries a and b plus enrichment for b replace b
    // with its enriched form; enrichment for another connection leaves the local map as it is.
    val homeMeta = remember(localHomeMeta, enrichedMeta, homeState) {
        val enriched = enrichedMeta
        val ready = homeState as? HomeState.Ready
        if (enriched != null && ready != null && enriched.first == ready.connectionId) {
            localHomeMeta + (enriched.second to localHomeMeta[enriched.second].enrichedWith(enriched.third))
        } else {
            localHomeMeta
        }
    }
    val playbackActive = livePlayback != null || vodPlayback != null || seriesPlayback != null
    LaunchedEffect(playbackActive, metadataEnrichment) {
        // Enrichment pauses while any player runs and resumes once none does.
        if (playbackActive) metadataEnrichment?.pause() else metadataEnrichment?.resume()
    }
    val currentOnHomeInitialized by rememberUpdatedState(onHomeInitialized)
    // Keyed on a Boolean, so it runs only when home enters or leaves Loading. Loading to Ready
    // records once; a later Ready to NoActiveConnection keeps the key true and records nothing.
    LaunchedEffect(homeState != HomeState.Loading) {
        if (homeState != HomeState.Loading) {
            recordHomeResult(homeState)
            currentOnHomeInitialized()
        }
    }

    val homeConnectionId = (homeState as? HomeState.Ready)?.connectionId
    // Collections presentation runs only with a repository and a Ready home. Each loaded catalog,
    // channel list or details is passed only when it belongs to home's connection; the rest go as
    // null.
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
    LaunchedEffect(homeConnectionId) {
        // A route for another connection is closed when home changes connection. A null route also
        // passes this test, which just clears the other fields.
        if (collectionsRoute?.belongsTo(homeConnectionId) != true) {
            collectionsRoute = null
            collectionsLastFocused = null
            collectionsActive = false
            collectionPickerTarget = null
        }
    }
    // The route shows only with a gateway, for home's connection and without a required update.
    val visibleCollectionsRoute = collectionsRoute?.takeIf {
        collectionsGateway != null && it.belongsTo(homeConnectionId) && requiredUpdate == null
    }
    val homeConnectionType = (homeState as? HomeState.Ready)?.connectionType
    // Keyed on the gateway and home's id and type; the launcher captures home's connection at
    // creation, and each picker target carries that connection.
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

    // Arguments are positional, so their order must match the TvBackContext constructor.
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
        categoryManagerRoute != null && requiredUpdate == null,
        visibleCollectionsRoute != null,
        visibleCollectionsRoute != null && visibleCollectionsRoute.inDetail,
    )
    // Null means no rail, which also makes the window focus read below unnecessary.
    val destination = railDestination(
        backContext,
        requiredUpdate != null,
        homeState == HomeState.LocalFailure || homeState == HomeState.Loading,
        railSuppressed,
    )
    val windowFocused = if (destination != null) {
        LocalWindowInfo.current.isWindowFocused
    } else {
        false
    }
    // Re-keyed on destination and window focus, so any change clears the rail's reported focus.
    var railFocused by remember(destination, windowFocused) { mutableStateOf(false) }
    // New requesters whenever the destination changes, so the content box and the rail attach
    // fresh ones.
    val railFocusRequester = remember(destination) { FocusRequester() }
    val contentFocusRequester = remember(destination) { FocusRequester() }
    var pendingContentFocus by remember { mutableStateOf<String?>(null) }
    // The rail counts as focused only when the window is focused and the rail reported focus.
    val activeBackContext = backContext.copy(railFocused = windowFocused && railFocused)

    // When more than one handler is enabled, the dispatcher gives the press to the one added last,
    // which is the one lower in this list.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.ExitConfirm)) {
        showExitConfirm = true
    }
    // Unlike handleVodBack, this path stops rather than releases the player and saves no position;
    // it then re-reads the details and the movies list from their presenters.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.VodPlayback)) {
        vodPlaybackJob?.cancel()
        vodPlaybackJob = null
        vodPlaybackPresenter.close()
        playerController.stop()
        overlayAutoHide.cancel()
        vodPlayback = null
        scope.launch {
            movieDetailsScreen = movieDetailsScreen?.let { movieDetailsPresenter.currentScreen() }
            moviesScreen = moviesScreen?.let { moviesPresenter.currentScreen() }
        }
    }
    // Series counterpart of the VOD back handler, with the same stop and re-read steps.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.SeriesPlayback)) {
        seriesPlaybackJob?.cancel()
        seriesPlaybackJob = null
        seriesPlaybackPresenter.close()
        playerController.stop()
        overlayAutoHide.cancel()
        seriesPlayback = null
        scope.launch {
            seriesDetailsScreen = seriesDetailsScreen?.let { seriesDetailsPresenter.currentScreen() }
            seriesScreen = seriesScreen?.let { seriesPresenter.currentScreen() }
        }
    }
    // Leaves live fullscreen by clearing all zap state and setting the mode to None. The player
    // and presenter are stopped only when no screen or no channel is present.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.LiveFullscreen)) {
        liveJob.cancelChildren()
        zapSession.invalidate()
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
    // A Home origin resets to Catalog and returns home; other origins only close the details.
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
    // Closes the whole movies section, playback included, then returns home.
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
    // Opened from settings, back reopens settings and refocuses its connections entry; otherwise
    // home shows and reloads.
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
    // Back on the connection screens' recovery state reloads the connection list.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.ConnectionsRecovery)) {
        scope.launch {
            connectionScreen = presenter.load()
        }
    }
    BackHandler(activeBackContext.isEnabled(TvBackTarget.Settings)) {
        showSettings = false
        returnToHome()
    }
    // Back here moves focus to the rail's entry requester.
    BackHandler(activeBackContext.isEnabled(TvBackTarget.Rail)) {
        railFocusRequester.requestFocus()
    }

    val keepScreenOn = livePlayback != null || vodPlayback != null || seriesPlayback != null
    // Keyed on both values. After a change the flag is applied and screenAwake updated, which
    // restarts the effect once more with the same flag; for example, playback starting adds the
    // flag twice and then settles. A context that is not an Activity has no window, and nothing
    // changes.
    LaunchedEffect(screenAwake, keepScreenOn) {
        val window = (context as? Activity)?.window
        if (keepScreenOn) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        screenAwake = keepScreenOn
    }
    LaunchedEffect(showSettings, reopenSettingsConnections) {
        // Focus is requested once; the flag clears whether or not the entry took focus.
        if (showSettings && reopenSettingsConnections) {
            settingsEntryHandle.requestFocus()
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

    // The epoch advances on every parental change, even when playback is left running. Live
    // playback the new session no longer allows is closed.
    LaunchedEffect(parental) {
        // This collects parental.changes, not parental.control.changes. Every emission advances
        // the epoch. Playback stays when nothing is playing or the channel is still allowed, the
        // source is authorized and any pending request is authorized; otherwise live playback
        // closes.
        parental.changes.collect {
            zapAuthorizationEpoch += 1
            val source = playbackPresenter.sourceForPlayer()
            val connectionId = playbackPresenter.currentConnectionId()
            val channelId = playbackPresenter.currentChannelId()
            val parentalAllowed = connectionId == null ||
                channelId == null ||
                parental.canPresent(connectionId, ParentalContentRef(CategoryCatalog.Live, channelId.value))
            if (parentalAllowed && (source == null || source.authorizedForTv())) {
                val request = zapSession.request
                if (request == null || request.isAuthorized) {
                    // A requested channel with no pending request only cancels the zap.
                    if (zapSession.request == null && zapSession.state?.requested != null) cancelZap()
                    return@collect
                }
            }
            closeLivePlayback()
        }
    }
    // Returns at once when no notice is showing; otherwise hides it after 2.5 s. A new notice
    // generation restarts the timer.
    LaunchedEffect(zapNotice, zapNoticeGeneration) {
        if (zapNotice != null) {
            delay(2_500)
            zapNotice = null
        }
    }
    // Clears the collection notice after 2.8 seconds; a null notice starts no timer.
    LaunchedEffect(collectionMessage) {
        if (collectionMessage == null) return@LaunchedEffect
        delay(2_800)
        collectionMessage = null
    }
    // Clears the failure counter only after five seconds; zero is left untouched.
    LaunchedEffect(localWriteFailureSequence) {
        if (localWriteFailureSequence > 0) {
            delay(5_000)
            localWriteFailureSequence = 0
        }
    }
    // A chosen language is applied once no playback is running. Pending is cleared before the
    // activity lookup, so a missing activity drops this request instead of retrying it.
    LaunchedEffect(languageApplyPending, playbackActive) {
        if (!languageApplyPending || !ForgeLanguageApplyPolicy.canApplyNow(playbackActive)) return@LaunchedEffect
        languageApplyPending = false
        // applyIfIdle also receives the playback flag.
        context.findActivity()?.let { activity -> AppLocale.applyIfIdle(activity, playbackActive) }
    }
    // Settings opened from the rail take focus on their entry. The entry is tried once per frame,
    // for at most ten frames; after that the request is dropped, so focus is never retried
    // indefinitely.
    var restoreSettingsFocus by remember { mutableStateOf(false) }
    LaunchedEffect(showSettings, restoreSettingsFocus) {
        if (!showSettings || !restoreSettingsFocus) return@LaunchedEffect
        // For example, if the entry attaches on the fourth frame, four frames pass and the flag
        // clears; after ten frames without focus it clears anyway.
        repeat(10) {
            withFrameNanos {}
            if (settingsEntryHandle.requestFocus()) {
                restoreSettingsFocus = false
                return@LaunchedEffect
            }
        }
        restoreSettingsFocus = false
    }

    // The rail shows the active connection; without one the rail is shown without an account.
    val activeRow = (homeState as? HomeState.Ready)
        ?.let { ready -> ConnectionRow(ready.connectionId, ready.connectionName, ready.connectionType, null) }
    // Rail entries depend on the connection type, which is null when home is not Ready.
    val railItems = tvRailDestinations(activeRow?.type)

    fun navigate(targetDestination: ForgeRailDestination) {
        // Only an enabled entry of the current rail list can be chosen; any other destination is
        // ignored.
        val item = railItems.firstOrNull { entry ->
            entry.destination === targetDestination && entry.enabled
        } ?: return
        // Reselecting the current destination never closes or reloads it. Settings only asks for
        // its entry focus, and every other destination moves focus back to the content.
        if (item.destination === destination) {
            when (item.destination) {
                ForgeRailDestination.Settings -> restoreSettingsFocus = true
                else -> runCatching { contentFocusRequester.requestFocus() }
            }
            return
        }
        // Going from live TV to the guide opens the guide over the loaded live catalog, if there
        // is one.
        if (destination === ForgeRailDestination.LiveTv && targetDestination === ForgeRailDestination.Guide) {
            (liveCatalogScreen as? LiveCatalogScreen.Loaded)?.let { openGuide(it) }
            return
        }
        // The guide's search is hidden before any section is closed or opened.
        epgSearchOpen = false
        // The current destination is closed before the new one opens. Home, Search, Connections
        // and Guide close nothing here.
        when (destination) {
            ForgeRailDestination.Settings -> showSettings = false
            ForgeRailDestination.LiveTv -> {
                closeLiveSection()
                // Leaving live TV also drops the collections flag if it is set.
                collectionsActive = false
            }
            // Movies tear-down releases playback as well as the catalog.
            ForgeRailDestination.Movies -> closeMovies()
            ForgeRailDestination.Series -> closeSeries()
            ForgeRailDestination.Collections -> closeCollections()
            else -> Unit
        }
        when (item.destination) {
            // Search opens nothing, so choosing it from a section leaves only the closing above.
            ForgeRailDestination.Search -> Unit
            ForgeRailDestination.Connections -> openConnections()
            ForgeRailDestination.Home -> returnToHome()
            ForgeRailDestination.LiveTv,
            ForgeRailDestination.Guide,
            -> {
                // With no connection row, this returns after the previous section has already been
                // closed.
                val current = activeRow ?: return
                showHome = true
                // A Loading catalog with the connection name shows before the load starts.
                liveCatalogScreen = LiveCatalogScreen.Loading(current.displayName)
                // LiveTv and Guide share one loading path. The only difference is the guide flag,
                // which is true for Guide.
                openLiveSection(current.id, openGuideWhenReady = item.destination === ForgeRailDestination.Guide)
            }
            ForgeRailDestination.Movies -> {
                val current = activeRow ?: return
                showHome = true
                openMoviesSection(current.id, current.displayName)
            }
            ForgeRailDestination.Series -> {
                val current = activeRow ?: return
                showHome = true
                openSeriesSection(current.id, current.displayName)
            }
            // Settings always open on General and then try to take focus on their entry.
            ForgeRailDestination.Settings -> {
                settingsSection = ForgeSettingsSectionId.General
                showSettings = true
                restoreSettingsFocus = true
            }
            ForgeRailDestination.Collections -> {
                // Both a connection row and a collections gateway are required. If either is null,
                // this returns with the previous section already closed.
                val current = activeRow
                if (current == null || collectionsGateway == null) return
                showHome = true
                // Any earlier route is reset before the new route for the active connection is
                // set.
                closeCollections()
                collectionsRoute = ForgeCollectionsRoute(
                    connectionId = current.id,
                    connectionName = current.displayName,
                    connectionType = current.type,
                )
            }
        }
    }

    // Back from a connection screen: opened from settings it returns to the settings connections
    // section, otherwise to home.
    fun connectionsBack() {
        if (connectionsFromSettings) {
            connectionsFromSettings = false
            showSettings = true
            reopenSettingsConnections = true
        } else {
            returnToHome()
        }
    }

    MaterialTheme {
        // Snapshots for this composition, used by the players, guide, settings and dialogs below.
        val loadedLive = liveCatalogScreen as? LiveCatalogScreen.Loaded
        val readyHome = homeState as? HomeState.Ready

        // The connection screens, by the presenter's screen state.
        @Composable
        fun ConnectionScreens() {
            when (val screen = connectionScreen) {
                ConnectionScreen.Loading -> ForgeConnectionsLoading(onBack = ::connectionsBack)
                ConnectionScreen.Empty -> ForgeConnectionsEmpty(
                    onBack = ::connectionsBack,
                    onAdd = ::onConnectionAddRequested,
                )
                is ConnectionScreen.List -> ForgeConnectionsList(
                    screen = screen,
                    operationRunning = connectionOperationRunning,
                    restoreConnectionId = connectionFocusId,
                    restoreAddFocus = connectionAddFocus,
                    onFocusedConnection = { id ->
                        connectionAddFocus = false
                        connectionFocusId = id
                    },
                    onBack = ::connectionsBack,
                    onAdd = ::onConnectionAddRequested,
                    onSelect = ::onConnectionRowSelected,
                    onEdit = ::onConnectionRowEdit,
                    onDelete = ::onConnectionRowDelete,
                    onTest = ::onConnectionRowTest,
                )
                // Back from the type picker reloads the list, as back and retry do on the failure
                // screen.
                ConnectionScreen.TypePicker -> ForgeConnectionTypePicker(
                    onBack = ::loadConnections,
                    onChoose = { type -> connectionScreen = presenter.chooseType(type) },
                )
                is ConnectionScreen.Form -> ForgeConnectionForm(
                    initial = screen.value,
                    errors = screen.errors,
                    testState = screen.test,
                    operationRunning = connectionOperationRunning,
                    onSave = ::onConnectionFormSubmit,
                    onTest = ::onConnectionFormTest,
                    onInvalidateTest = presenter::invalidateFormTest,
                    onCancel = {
                        presenter.invalidateFormTest()
                        loadConnections()
                    },
                )
                is ConnectionScreen.ConfirmDelete -> ForgeConnectionDeleteDialog(
                    row = screen.profile,
                    operationRunning = connectionOperationRunning,
                    onConfirm = ::onConfirmConnectionDelete,
                    onDismiss = ::onCancelConnectionDelete,
                )
                ConnectionScreen.RecoverableError -> ForgeConnectionsFailure(
                    onBack = ::loadConnections,
                    onRetry = ::loadConnections,
                )
            }
        }

        // Null when there is no membership gateway or home is not Ready.
        CompositionLocalProvider(LocalForgeCollectionLauncher provides collectionLauncher) {
            Box(Modifier.fillMaxSize()) {
                // The content box takes the content focus requester and groups focus, so leaving
                // the rail or reselecting a destination moves focus into whatever page is shown.
                Box(Modifier.fillMaxSize().focusRequester(contentFocusRequester).focusGroup()) {
                    // Each state is read once into a local so a branch's test and its body see the
                    // same value.
                    val vod = vodPlayback
                    val series = seriesPlayback
                    val live = livePlayback
                    val guide = guideScreen
                    val movieDetails = movieDetailsScreen
                    val seriesDetails = seriesDetailsScreen
                    val movies = visibleMoviesScreen
                    val seriesList = visibleSeriesScreen
                    val liveCatalog = liveCatalogScreen
                    val collections = visibleCollectionsRoute
                    // Branch order is the display priority: update, movie player, series player,
                    // live fullscreen, guide, movie details, series details, settings, movies,
                    // series, live catalog, collections, home, then the connection screens. Only
                    // the first match is composed; the state of pages beneath stays in the
                    // remembered fields.
                    when {
                        // A required update blocks the app until it is installed.
                        requiredUpdate != null -> UpdateRequiredScreen(
                            manifest = requiredUpdate,
                            onDownload = { onUpdateDownload(requiredUpdate) },
                            downloadFailureMessage = updateDownloadFailureMessage,
                        )
                        // Mapped on every recomposition from the current playback screen.
                        vod != null -> ForgeOnDemandPlayerScreen(
                            ui = vod.toOnDemandPlayerUi(),
                            source = vodPlaybackPresenter.sourceForPlayer(),
                            controller = playerController,
                            autoHide = overlayAutoHide,
                            initialPositionMs = vodPlaybackPresenter.initialPositionMs(),
                            state = { attempt, signal -> vodPlayback = vodPlaybackPresenter.playerState(attempt, signal) },
                            tracks = { attempt, value -> vodPlayback = vodPlaybackPresenter.playerTracks(attempt, value) },
                            progress = ::onVodPlayerProgress,
                            periodicProgress = ::onVodPlayerSnapshot,
                            back = ::handleVodBack,
                            retry = ::restartVodPlayback,
                            showOverlay = { vodPlayback = vodPlaybackPresenter.showOverlay() },
                            hideOverlay = { vodPlayback = vodPlaybackPresenter.hideOverlay() },
                            playerPreferences = playerPreferences,
                        )
                        series != null -> {
                            // Neighbouring episodes and the autoplay candidate are computed on
                            // each recomposition from the details presenter.
                            val previousEpisode = seriesDetailsPresenter.previousEpisode()
                            val nextEpisode = seriesDetailsPresenter.nextEpisode()
                            val autoplay = autoplayEpisode()
                            ForgeOnDemandPlayerScreen(
                                ui = series.toOnDemandPlayerUi(),
                                source = seriesPlaybackPresenter.sourceForPlayer(),
                                controller = playerController,
                                autoHide = overlayAutoHide,
                                initialPositionMs = seriesPlaybackPresenter.initialPositionMs(),
                                state = { attempt, signal -> seriesPlayback = seriesPlaybackPresenter.playerState(attempt, signal) },
                                tracks = { attempt, value -> seriesPlayback = seriesPlaybackPresenter.playerTracks(attempt, value) },
                                progress = ::onSeriesPlayerProgress,
                                periodicProgress = ::onSeriesPlayerSnapshot,
                                back = ::handleSeriesBack,
                                retry = ::restartSeriesPlayback,
                                showOverlay = { seriesPlayback = seriesPlaybackPresenter.showOverlay() },
                                hideOverlay = { seriesPlayback = seriesPlaybackPresenter.hideOverlay() },
                                previousEpisode = previousEpisode?.let { episode -> { episodeAction(episode, false) } },
                                nextEpisode = nextEpisode?.let { episode -> { episodeAction(episode, true) } },
                                series = true,
                                previousEpisodeInfo = previousEpisode,
                                nextEpisodeInfo = nextEpisode,
                                currentEpisodeInfo = (seriesDetails as? SeriesDetailsScreen.Loaded)?.selectedEpisode,
                                playerPreferences = playerPreferences,
                                autoplayEpisodeId = autoplay?.id,
                                // Autoplay only when the ended episode's successor is still the
                                // pending autoplay episode.
                                playAutoplayEpisode = { episodeId ->
                                    autoplayEpisode()?.takeIf { it.id == episodeId }?.let { episodeAction(it, true) }
                                },
                            )
                        }
                        // Fullscreen needs both a playback screen and a fullscreen mode; a preview
                        // falls through to the catalog branch.
                        live != null && liveTvPlaybackMode.isFullscreen -> Box(Modifier.fillMaxSize()) {
                            ForgeLiveTvPlayerScreen(
                                screen = live,
                                source = playbackPresenter.sourceForPlayer(),
                                controller = playerController,
                                autoHide = overlayAutoHide,
                                state = ::onLivePlayerSignal,
                                tracks = { attempt, value -> livePlayback = playbackPresenter.playerTracks(attempt, value) },
                                back = ::handleLiveBack,
                                retry = ::restartPlaybackJob,
                                previousChannel = {
                                    livePlaybackJob?.cancel()
                                    livePlaybackJob = scope.launch {
                                        // Channel steps cancel the previous playback job first and
                                        // publish interim screens through the callback.
                                        livePlayback = playbackPresenter.previousChannel { livePlayback = it }
                                    }
                                },
                                nextChannel = {
                                    livePlaybackJob?.cancel()
                                    livePlaybackJob = scope.launch {
                                        livePlayback = playbackPresenter.nextChannel { livePlayback = it }
                                    }
                                },
                                showOverlay = { livePlayback = playbackPresenter.showOverlay() },
                                hideOverlay = { livePlayback = playbackPresenter.hideOverlay() },
                                audio = { livePlayback = playbackPresenter.openSelector(PlaybackSelector.Audio) },
                                subtitles = { livePlayback = playbackPresenter.openSelector(PlaybackSelector.Subtitles) },
                                closeSelector = { livePlayback = playbackPresenter.closeSelector() },
                                openGuide = ::openGuideFromLivePlayer,
                                toggleFavorite = {
                                    scope.launch { livePlayback = playbackPresenter.toggleFavorite() }
                                },
                            )
                            // The explorer is composed only with a loaded catalog; its channels
                            // are the session's candidates that appear in the authorized zap rows.
                            if (loadedLive != null) {
                                ForgeZapExplorer(
                                    visible = zapOpen,
                                    state = ZapExplorerState(
                                        scope = zapSession.state?.scope ?: ZapScope.All,
                                        channels = zapSession.candidates.mapNotNull { zapRows[it] },
                                        categories = zapCategories,
                                        zap = zapSession.state,
                                        originalCategoryNames = originalCategoryNames(catalogPresenter, loadedLive),
                                    ),
                                    nowMillis = System.currentTimeMillis(),
                                    onAction = ::onZapExplorerAction,
                                    tunedChannel = playbackPresenter.currentChannelId()?.let { zapRows[it] },
                                    requestedChannel = zapSession.state?.requested?.let { zapRows[it] },
                                    lookupEpg = epgCoordinator::visible,
                                    authorizationEpoch = zapAuthorizationEpoch,
                                )
                            }
                        }
                        guide != null -> {
                            val searchDeps = epgSearch
                            // Search replaces the guide only while open, with search dependencies
                            // and a loaded catalog.
                            if (epgSearchOpen && searchDeps != null && loadedLive != null) {
                                EpgSearchScreen(
                                    deps = searchDeps,
                                    connectionId = loadedLive.connectionId,
                                    categories = loadedLive.categories,
                                    onResult = ::routeEpgSearchResult,
                                    onClose = ::closeEpgSearch,
                                    memory = epgSearchMemory?.takeIf { it.connectionId == loadedLive.connectionId },
                                    onMemoryChange = { epgSearchMemory = it },
                                )
                            } else {
                                LiveGuideScreen(
                                    state = guide,
                                    categories = loadedLive?.categories.orEmpty(),
                                    categoriesLoaded = loadedLive != null,
                                    restoreSnapshot = guideScrollSnapshot,
                                    saveSnapshot = { guideScrollSnapshot = it },
                                    back = ::closeGuide,
                                    now = { scope.launch { guideScreen = guidePresenter.now() } },
                                    previousPage = { scope.launch { guideScreen = guidePresenter.previousPage() } },
                                    nextPage = { scope.launch { guideScreen = guidePresenter.nextPage() } },
                                    backward = { scope.launch { guideScreen = guidePresenter.backward() } },
                                    forward = { scope.launch { guideScreen = guidePresenter.forward() } },
                                    selectCategory = { categoryId ->
                                        selectParentalCategory(CategoryCatalog.Live, categoryId.value) {
                                            // After the parental step, the catalog and the guide
                                            // both switch to the category.
                                            liveCatalogScreen = catalogPresenter.selectCategory(categoryId)
                                            guideScreen = guidePresenter.changeCategory(categoryId)
                                        }
                                    },
                                    play = ::playChannelFromGuide,
                                    originalCategoryNames = {
                                        loadedLive?.let { originalCategoryNames(catalogPresenter, it) }.orEmpty()
                                    },
                                    openSearch = searchDeps?.let { { epgSearchOpen = true } },
                                    epgState = epgSnapshot?.state,
                                    refreshGuide = { epgCoordinator.refresh() },
                                )
                            }
                        }
                        // canPlay is true only for Loaded details the playback presenter accepts.
                        movieDetails != null -> ForgeCinematicMovieDetailsScreen(
                            screen = movieDetails,
                            canPlay = (movieDetails as? VodMovieDetailsScreen.Loaded)
                                ?.let { vodPlaybackPresenter.canPlay(it.details) } == true,
                            play = ::startVodPlayback,
                            toggleFavorite = ::toggleMovieDetailsFavorite,
                            toggleWatched = ::toggleMovieDetailsWatched,
                            back = {
                                if (detailsBackDestination(movieDetailsOrigin) == DetailsBackDestination.Home) {
                                    movieDetailsOrigin = DetailsOrigin.Catalog
                                    closeMovieDetails()
                                    returnToHome()
                                } else {
                                    closeMovieDetails()
                                }
                            },
                            retry = ::retryMovieDetails,
                            dynamicBackground = generalPreferences.dynamicBackground,
                        )
                        // selectEpisode returns the newly selected episode to the view, or null
                        // when the details are not Loaded.
                        seriesDetails != null -> SeriesTvDetailsView(
                            screen = seriesDetails,
                            restore = seriesDetailsSnapshot,
                            restoreConsumed = { seriesDetailsSnapshot = null },
                            selectSeason = { number -> seriesDetailsScreen = seriesDetailsPresenter.selectSeason(number) },
                            selectEpisode = { id ->
                                seriesDetailsScreen = seriesDetailsPresenter.selectEpisode(id)
                                (seriesDetailsScreen as? SeriesDetailsScreen.Loaded)?.selectedEpisode
                            },
                            canPlay = seriesPlaybackPresenter::canPlay,
                            play = ::startSeriesEpisodePlayback,
                            toggleFavorite = ::toggleSeriesDetailsFavorite,
                            toggleSeriesWatched = ::toggleSeriesDetailsWatched,
                            toggleSeasonWatched = ::setSeasonWatched,
                            toggleEpisodeWatched = ::setEpisodeWatched,
                            back = {
                                if (detailsBackDestination(seriesDetailsOrigin) == DetailsBackDestination.Home) {
                                    seriesDetailsOrigin = DetailsOrigin.Catalog
                                    closeSeriesDetails()
                                    returnToHome()
                                } else {
                                    closeSeriesDetails()
                                }
                            },
                            retry = ::retrySeriesDetails,
                        )
                        // Settings sit below players and details in priority, so open details
                        // cover them.
                        showSettings -> ForgeCinematicSettingsScreen(
                            preferences = generalPreferences,
                            onPreferenceChange = generalPreferencesRepository::set,
                            onLanguageChanged = { languageApplyPending = true },
                            onNavigateToRail = { runCatching { railFocusRequester.requestFocus() } },
                            wiredGeneralSettings = ForgeGeneralSetting.entries.toSet(),
                            onOpenConnections = {
                                connectionsFromSettings = true
                                showSettings = false
                                openConnections()
                            },
                            entry = settingsEntryHandle,
                            initialSection = settingsSection,
                            onSectionChanged = { settingsSection = it },
                            onOpenCategoryManager = activeRow?.let { row -> { openCategoryManager(row) } },
                            onOpenParental = readyHome?.let { ready ->
                                {
                                    onOpenParental(
                                        ForgeParentalControlRoute(
                                            connectionId = ready.connectionId,
                                            connectionName = ready.connectionName,
                                            connectionType = ready.connectionType,
                                        ),
                                    )
                                }
                            },
                            restoreLibraryFocus = pendingParentalResume,
                            onLibraryFocusRestored = { pendingParentalResume = false },
                            playerPreferences = playerPreferences,
                            playbackConnectionId = readyHome?.connectionId,
                            playbackConnectionName = readyHome?.connectionName,
                        )
                        // retry replaces the screen straight from the presenter, while refresh
                        // goes through reloadMovies with retained content and a request number.
                        movies != null -> ForgeCinematicMoviesCatalog(
                            screen = movies,
                            restore = moviesCatalogSnapshot,
                            consumeRestore = { moviesCatalogSnapshot = null },
                            back = {
                                closeMovies()
                                returnToHome()
                            },
                            retry = { scope.launch { moviesScreen = moviesPresenter.retry() } },
                            refresh = ::reloadMovies,
                            select = { categoryId ->
                                selectParentalCategory(CategoryCatalog.Movies, categoryId.value) {
                                    // Runs only once the parental category step allows it.
                                    moviesScreen = moviesPresenter.selectCategory(categoryId)
                                }
                            },
                            search = { query -> moviesScreen = moviesPresenter.searchMovies(query) },
                            searchCategories = { query -> moviesScreen = moviesPresenter.searchCategories(query) },
                            sort = { mode -> moviesScreen = moviesPresenter.sort(mode) },
                            toggleFavorite = { movieId ->
                                writeLocalState {
                                    // The list is re-read from the presenter after the write.
                                    moviesPresenter.toggleFavorite(movieId)
                                    moviesScreen = moviesPresenter.currentScreen()
                                }
                            },
                            setWatched = { movieId, watched ->
                                writeLocalState {
                                    moviesPresenter.setWatched(movieId, watched)
                                    moviesScreen = moviesPresenter.currentScreen()
                                }
                            },
                            openDetails = ::openMovieDetails,
                            manageCategory = (movies as? MoviesScreen.Loaded)?.let { loaded ->
                                { categoryId: String -> manageCatalogCategory(loaded.connectionId, CategoryCatalog.Movies, categoryId) }
                            },
                            restoreCategoryId = categoryManagerReturn?.takeIf { it.first == CategoryCatalog.Movies }?.second,
                            refreshingFrom = forgeRetainedOrNull(
                                moviesRetained,
                                (moviesScreen as? MoviesScreen.Loaded)?.connectionId?.value ?: moviesRetained?.connectionId,
                                zapAuthorizationEpoch,
                            ),
                        )
                        seriesList != null -> ForgeCinematicSeriesCatalog(
                            screen = seriesList,
                            restore = seriesCatalogSnapshot,
                            consumeRestore = { seriesCatalogSnapshot = null },
                            back = {
                                closeSeries()
                                returnToHome()
                            },
                            retry = { scope.launch { seriesScreen = seriesPresenter.retry() } },
                            refresh = ::reloadSeries,
                            select = { categoryId ->
                                selectParentalCategory(CategoryCatalog.Series, categoryId.value) {
                                    seriesScreen = seriesPresenter.selectCategory(categoryId)
                                }
                            },
                            search = { query -> seriesScreen = seriesPresenter.searchSeries(query) },
                            searchCategories = { query -> seriesScreen = seriesPresenter.searchCategories(query) },
                            sort = { mode -> seriesScreen = seriesPresenter.sort(mode) },
                            toggleFavorite = { seriesId ->
                                writeLocalState {
                                    seriesPresenter.toggleFavorite(seriesId)
                                    seriesScreen = seriesPresenter.currentScreen()
                                }
                            },
                            setSeriesWatched = { item, watched ->
                                writeLocalState {
                                    // The presenter records the change from the series' details,
                                    // which are loaded for the action when not cached.
                                    val connectionId = (seriesScreen as? SeriesScreen.Loaded)?.connectionId ?: return@writeLocalState
                                    val details = seriesDetailsPresenter.detailsForAction(connectionId, item) ?: return@writeLocalState
                                    seriesScreen = seriesPresenter.setSeriesWatched(details, watched)
                                }
                            },
                            openDetails = ::seriesItemSelected,
                            manageCategory = (seriesList as? SeriesScreen.Loaded)?.let { loaded ->
                                { categoryId: String -> manageCatalogCategory(loaded.connectionId, CategoryCatalog.Series, categoryId) }
                            },
                            restoreCategoryId = categoryManagerReturn?.takeIf { it.first == CategoryCatalog.Series }?.second,
                            refreshingFrom = forgeRetainedOrNull(
                                seriesRetained,
                                (seriesScreen as? SeriesScreen.Loaded)?.connectionId?.value ?: seriesRetained?.connectionId,
                                zapAuthorizationEpoch,
                            ),
                        )
                        // Preview fields are filled only in Preview mode; in any other mode the
                        // catalog shows no preview.
                        liveCatalog != null -> ForgeCinematicLiveTvHost(
                            screen = liveCatalog,
                            restore = liveCatalogSnapshot,
                            consumeRestore = { liveCatalogSnapshot = null },
                            returnFocusChannelId = liveReturnFocusChannelId,
                            epg = epgSnapshot,
                            previewScreen = live?.takeIf { liveTvPlaybackMode == LiveTvPlaybackMode.Preview },
                            selectedPreviewChannelId = playbackPresenter.currentChannelId()
                                ?.takeIf { liveTvPlaybackMode == LiveTvPlaybackMode.Preview },
                            previewSource = playbackPresenter.sourceForPlayer(),
                            playerController = playerController,
                            onPlayerState = ::onLivePlayerSignal,
                            onPlayerTracks = { attempt, value -> livePlayback = playbackPresenter.playerTracks(attempt, value) },
                            refreshGuide = { epgCoordinator.refresh() },
                            openGuide = ::openGuide,
                            selectCategory = { categoryId ->
                                selectParentalCategory(CategoryCatalog.Live, categoryId.value) {
                                    liveCatalogScreen = catalogPresenter.selectCategory(categoryId)
                                    // The EPG is then asked for the selected category's channels.
                                    epgCoordinator.updateVisible(
                                        (liveCatalogScreen as? LiveCatalogScreen.Loaded)?.channels?.map { it.id }.orEmpty(),
                                    )
                                }
                            },
                            rememberFocusedChannel = { channelId ->
                                liveCatalogScreen = catalogPresenter.rememberFocusedChannel(channelId)
                            },
                            back = ::leaveLiveSection,
                            retry = ::reloadLive,
                            selectPreview = ::liveChannelSelected,
                            openFullscreen = ::switchPreviewToFullscreen,
                            toggleFavorite = { channel ->
                                val loaded = loadedLive ?: return@ForgeCinematicLiveTvHost
                                scope.launch {
                                    // A successful toggle updates both the catalog and the
                                    // player's favorite flag.
                                    when (val update = catalogPresenter.toggleFavorite(loaded.connectionId, channel.id)) {
                                        is LivePreferenceUpdate.Success -> {
                                            liveCatalogScreen = update.screen
                                            livePlayback = playbackPresenter.applyFavorite(channel.id, update.isFavorite)
                                        }
                                        // On failure, neither screen changes; only the counter is
                                        // bumped.
                                        LivePreferenceUpdate.Failure -> localWriteFailureSequence += 1
                                    }
                                }
                            },
                            removeRecentlyWatched = { channel ->
                                val loaded = loadedLive ?: return@ForgeCinematicLiveTvHost
                                scope.launch {
                                    liveCatalogScreen = catalogPresenter.removeRecentlyWatched(loaded.connectionId, channel.id)
                                }
                            },
                            manageCategory = loadedLive?.let { loaded ->
                                { categoryId: LiveCategoryId -> manageCatalogCategory(loaded.connectionId, CategoryCatalog.Live, categoryId.value) }
                            },
                            restoreCategoryId = categoryManagerReturn
                                ?.takeIf { it.first == CategoryCatalog.Live }
                                ?.let { LiveCategoryId(it.second) },
                        )
                        // Collections need the route plus both repository and gateway.
                        collections != null && collectionsRepository != null && collectionsGateway != null -> {
                            val collectionCatalog = rememberForgeCollectionCatalog(
                                collectionsRepository,
                                collections.connectionId,
                                collectionsLiveCache,
                                null,
                                readyHome?.recentlyWatched.orEmpty(),
                            )
                            ForgeCollectionsHost(
                                route = collections,
                                gateway = collectionsGateway,
                                catalog = collectionCatalog,
                                update = { change -> collectionsRoute = collectionsRoute?.let(change) },
                                exit = {
                                    closeCollections()
                                    returnToHome()
                                },
                                openItem = { ref -> collectionsRoute?.let { route -> openCollectionItem(route, collectionCatalog, ref) } },
                                consumeBack = {
                                    val route = collectionsRoute
                                    if (route != null && route.inDetail) {
                                        // Back inside a collection detail returns to its library
                                        // and reports the press as consumed.
                                        collectionsRoute = route.backToLibrary()
                                        true
                                    } else {
                                        false
                                    }
                                },
                            )
                        }
                        showHome -> when (val state = homeState) {
                            HomeState.Loading -> ForgeCinematicBrandLoading(
                                title = stringResource(R.string.cs_home_loading_local),
                            )
                            // With no active connection, home shows the connection screens, so a
                            // first run starts with adding one.
                            HomeState.NoActiveConnection -> ConnectionScreens()
                            HomeState.LocalFailure -> ForgeTvErrorState(
                                title = stringResource(R.string.cs_home_unavailable),
                                message = stringResource(R.string.cs_home_add_select),
                                onAction = ::refreshHome,
                            )
                            is HomeState.Ready -> ForgeCinematicHomeHost(
                                state = state,
                                callbacks = ForgeCinematicHomeCallbacks(
                                    onOpenContinueWatching = { item ->
                                        openHomeTarget(
                                            state,
                                            when (item) {
                                                is HomeContinueWatchingItem.Movie -> HomeNavigationTarget.MovieDetails(
                                                    item.movieId,
                                                    item.title,
                                                    item.imageUrl,
                                                )
                                                is HomeContinueWatchingItem.Episode -> HomeNavigationTarget.SeriesDetails(
                                                    item.seriesId,
                                                    item.episodeId,
                                                    item.title,
                                                    item.imageUrl,
                                                    item.seasonNumber,
                                                    item.episodeNumber,
                                                )
                                            },
                                        )
                                    },
                                    onOpenRecentLive = { item ->
                                        openHomeTarget(state, HomeNavigationTarget.LiveChannel(item.channelId))
                                    },
                                    onOpenShortcut = { shortcut ->
                                        openHomeTarget(state, HomeNavigationTarget.Section(shortcut))
                                    },
                                    onRequestRail = { runCatching { railFocusRequester.requestFocus() } },
                                ),
                                restore = homeSnapshot,
                                onSnapshot = { homeSnapshot = it },
                                licenseFooterStatus = licenseFooterStatus,
                                trialRemainingText = trialRemainingText,
                                onUnlock = onUnlock,
                                optionalUpdate = optionalUpdate,
                                updateDownloadFailureMessage = updateDownloadFailureMessage,
                                onUpdateDownload = onUpdateDownload,
                                onUpdateLater = onUpdateLater,
                                epgLookup = { channelId -> epgCoordinator.currentRows()[channelId] },
                                heroMeta = homeMeta,
                                onStableFocus = { key -> cinematicFocusedKey = key },
                                allowHistoryRefocus = ::canResolveHistory,
                            )
                        }
                        else -> ConnectionScreens()
                    }
                }
                // The rail is composed beside the content box, not inside it, so content and rail
                // focus use separate requesters.
                if (destination != null) {
                    ForgeCinematicNavigationRail(
                        destinations = railItems,
                        selectedDestination = destination,
                        onDestinationSelected = ::navigate,
                        onEnterRail = {},
                        // A Right press moves focus back to the content; it is consumed only when
                        // the content took it.
                        onExitToContent = { runCatching { contentFocusRequester.requestFocus() }.isSuccess },
                        onActiveAccount = { navigate(ForgeRailDestination.Connections) },
                        activeAccount = activeRow?.let { row -> ForgeRailAccount(row.displayName, row.type) },
                        entryFocusRequester = railFocusRequester,
                        onRailFocusChanged = { focused -> railFocused = focused },
                    )
                }
                // The category manager replaces the active page while it is open.
                val managerRoute = categoryManagerRoute
                // Drawn after the content and rail, so it sits over them, and only without a
                // required update.
                if (managerRoute != null && categoryGateway != null && requiredUpdate == null) {
                    ForgeCategoryManagementDialog(
                        route = managerRoute,
                        preferences = categoryGateway,
                        load = { connectionId, catalog ->
                            when (catalog) {
                                // Original categories are loaded per catalog and converted to
                                // manager sources; a null load gives null.
                                CategoryCatalog.Live -> catalogPresenter.loadOriginalCategories(connectionId)
                                    ?.let(::forgeLiveCategorySource)
                                CategoryCatalog.Movies -> moviesPresenter.loadOriginalCategories(connectionId)
                                    ?.let(::forgeMoviesCategorySource)
                                CategoryCatalog.Series -> seriesPresenter.loadOriginalCategories(connectionId)
                                    ?.let(::forgeSeriesCategorySource)
                            }
                        },
                        backEnabled = true,
                        onBack = ::closeCategoryManager,
                    )
                }
                // The picker target pairs each target with the connection captured when the
                // launcher raised it.
                val picker = collectionPickerTarget
                // The picker needs both a target and the membership gateway.
                if (picker != null && membershipGateway != null) {
                    ForgeCollectionPickerHost(
                        target = picker.second,
                        connectionId = picker.first,
                        gateway = membershipGateway,
                        onMembershipError = { message -> collectionMessage = message },
                        onDismiss = { collectionPickerTarget = null },
                    )
                }
                // A locked category asks for the PIN before its selection goes on.
                val pendingAction = pendingParentalAction
                // The dialog verifies the code through unlockParentalCategory and, once
                // authenticated, runs the pending action.
                if (pendingAction != null) {
                    ForgeParentalPinDialog(
                        connectionId = pendingAction.id,
                        connectionName = readyHome?.connectionName.orEmpty(),
                        status = parentalSettings?.status ?: com.melsazo.app.shared.parental.ParentalStatus.Enabled,
                        verify = { code -> unlockParentalCategory(pendingAction, code) },
                        onAuthenticated = { handleParentalCategoryAction(pendingAction) },
                        onCancel = { pendingParentalAction = null },
                    )
                }
                if (showExitConfirm) {
                    SettingConfirmationDialog(
                        title = stringResource(R.string.settings_cin_exit_title),
                        message = stringResource(R.string.settings_cin_exit_message),
                        confirmLabel = stringResource(R.string.settings_cin_exit_action),
                        onConfirm = {
                            // The flag is cleared first. If the context has no hosting activity,
                            // clearing the flag is all that happens. This finishes the whole
                            // hosting activity.
                            showExitConfirm = false
                            context.findActivity()?.finish()
                        },
                        onDismiss = { showExitConfirm = false },
                    )
                }
            }
        }
    }
}
