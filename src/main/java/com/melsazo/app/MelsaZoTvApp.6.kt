package com.melsazo.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.settings.ForgeGeneralPreferencesRepository
import com.melsazo.app.shared.catalog.meta.MediaMetadataEnrichmentCoordinator
import com.melsazo.app.shared.catalog.meta.MediaMetadataStore
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.collections.CollectionsRepository
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository
import com.melsazo.app.shared.presentation.catalog.CatalogProjection
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlaybackSelector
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
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Pushes loaded movie and series catalogs into their screens while those screens are open.
private fun DisposableEffectScope.bindCatalogsAndDispose(
    moviesPresenter: MoviesPresenter,
    scope: kotlinx.coroutines.CoroutineScope,
    seriesPresenter: SeriesPresenter,
    moviesScreenState: MutableState<MoviesScreen?>,
    moviesRetainedState: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>,
    seriesScreenState: MutableState<SeriesScreen?>,
    seriesRetainedState: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>,
): DisposableEffectResult {
    // An emission is applied only while the movies screen state is non-null, so a late projection
    // result cannot reopen a movies screen that was closed. The same rule holds for series below.
    moviesPresenter.projection.bind(scope) { screen ->
        if (moviesScreenState.value != null) {
            // The retained snapshot is cleared in the same step that installs the fresh screen.
            // Once a live projection result has been applied, the retained content is never left
            // alongside it.
            moviesRetainedState.value = null
            // Assigning the state here replaces whatever screen was shown, including one built
            // from retained content.
            moviesScreenState.value = screen
        }
    }
    // Series updates follow the same open-screen rule as movies. Retained series content is
    // dropped only when a new series screen is actually applied.
    seriesPresenter.projection.bind(scope) { screen ->
        if (seriesScreenState.value != null) {
            // The retained series content is cleared before the new screen is installed, so the
            // two are never set at once.
            seriesRetainedState.value = null
            // Assigning the state here replaces any series screen that was shown, including one
            // built from retained content.
            seriesScreenState.value = screen
        }
    }
    // The movies and series presenters are disposed together when this effect leaves composition.
    // Their lifetime is tied to the effect, not to whichever screen is currently open.
    return onDispose {
        // The movies presenter is disposed before the series presenter. Both are always disposed
        // on this path.
        moviesPresenter.dispose()
        // The series presenter is disposed even when the series screen was never opened.
        seriesPresenter.dispose()
    }
}

// True only when nothing is open above home and none of the tracked jobs is still active.
internal fun canResolveHomeHistory(
    manifest: UpdateManifest?,
    stateSlot1: MutableState<Boolean>,
    stateSlot2: MutableState<Boolean>,
    stateSlot3: MutableState<Boolean>,
    stateSlot4: MutableState<ForgeCategoryManagementRoute?>,
    stateSlot5: MutableState<ForgeCollectionsRoute?>,
    stateSlot6: MutableState<LiveCatalogScreen?>,
    stateSlot7: MutableState<Job?>,
    stateSlot8: MutableState<LiveGuideUiState?>,
    stateSlot9: MutableState<MoviesScreen?>,
    stateSlot10: MutableState<SeriesScreen?>,
    stateSlot11: MutableState<VodMovieDetailsScreen?>,
    stateSlot12: MutableState<SeriesDetailsScreen?>,
    stateSlot13: MutableState<PlaybackScreen?>,
    stateSlot14: MutableState<LiveTvPlaybackMode>,
    stateSlot15: MutableState<VodPlaybackScreen?>,
    stateSlot16: MutableState<SeriesPlaybackScreen?>,
    stateSlot17: MutableState<Job?>,
    stateSlot18: MutableState<Job?>,
    stateSlot19: MutableState<Job?>,
): Boolean = stateSlot1.value &&
        !stateSlot2.value &&
        manifest == null &&
        !stateSlot3.value &&
        stateSlot4.value == null &&
        stateSlot5.value == null &&
        stateSlot6.value == null &&
        stateSlot7.value?.isActive != true &&
        stateSlot8.value == null &&
        stateSlot9.value == null &&
        stateSlot10.value == null &&
        stateSlot11.value == null &&
        stateSlot12.value == null &&
        stateSlot13.value == null &&
        stateSlot14.value == LiveTvPlaybackMode.None &&
        stateSlot15.value == null &&
        stateSlot16.value == null &&
        stateSlot17.value?.isActive != true &&
        stateSlot18.value?.isActive != true &&
        stateSlot19.value?.isActive != true

/**
 * Handles back during movie playback in two tiers. An open selector is closed first and playback
 * continues; otherwise playback is torn down through closeVodPlayback.
 */
private fun handleVodBack(
    vodPresenter: VodPlaybackPresenter,
    vodScreenState: MutableState<VodPlaybackScreen?>,
    playerController: AndroidPlayerController,
    overlayController: OverlayAutoHideController,
    scope: CoroutineScope,
    vodSessionState: MutableState<VodPlaybackSession?>,
    vodDetailsPresenter: VodMovieDetailsPresenter,
    vodDetailsState: MutableState<VodMovieDetailsScreen?>,
    moviesPresenter: MoviesPresenter,
    moviesState: MutableState<MoviesScreen?>,
) {
    // The state is read once into a local, so the selector check and the chosen action both come
    // from the same snapshot.
    val screen = vodScreenState.value
    // With no screen present, info is null and falls through to PlaybackSelector.None below.
    val info = screen?.info
    // A missing screen or missing info is treated as PlaybackSelector.None, so back with no loaded
    // player state still yields an action. That action is decided by onDemandBackAction, not by a
    // null check here.
    when (onDemandBackAction(info?.selector ?: PlaybackSelector.None)) {
        // The presenter returns the screen with the selector closed, and that result replaces the
        // state directly. No other VOD state is touched on this path.
        OnDemandBackAction.CloseSelector -> vodScreenState.value = vodPresenter.closeSelector()
        // Arguments are passed by position, and their order differs from this function's own
        // parameter order. Any change to closeVodPlayback's signature must be mirrored here, or
        // states of matching types could be swapped without a compile error.
        OnDemandBackAction.ExitPlayer -> closeVodPlayback(
            playerController, overlayController, vodPresenter, scope, vodSessionState,
            vodScreenState, vodDetailsPresenter, vodDetailsState, moviesPresenter, moviesState,
        )
    }
}

/**
 * Handles back during series playback with the same two tiers as movies. The selector closes
 * first, and only then does back leave the player through closeSeriesPlayback.
 */
private fun handleSeriesBack(
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    seriesScreenState: MutableState<SeriesPlaybackScreen?>,
    playerController: AndroidPlayerController,
    overlayController: OverlayAutoHideController,
    scope: CoroutineScope,
    seriesSessionState: MutableState<SeriesPlaybackSession?>,
    seriesPresenter: SeriesPresenter,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesDetailsState: MutableState<SeriesDetailsScreen?>,
    seriesState: MutableState<SeriesScreen?>,
) {
    // The state is read once into a local, so the selector check and the chosen action come from
    // one snapshot.
    val screen = seriesScreenState.value
    // With no screen present, info is null and falls through to PlaybackSelector.None below.
    val info = screen?.info
    // With no screen or info present, this is treated as no selector open.
    when (onDemandBackAction(info?.selector ?: PlaybackSelector.None)) {
        // Only the playback screen state changes here. The session, details and catalog states are
        // left as they are.
        OnDemandBackAction.CloseSelector ->
            seriesScreenState.value = seriesPlaybackPresenter.closeSelector()

        // Arguments are passed by position in closeSeriesPlayback's order, which differs from the
        // order here. The two series screen and presenter parameters of different kinds must stay
        // aligned by hand.
        OnDemandBackAction.ExitPlayer -> closeSeriesPlayback(
            playerController, overlayController, seriesPlaybackPresenter, scope, seriesSessionState,
            seriesScreenState, seriesPresenter, seriesDetailsPresenter, seriesDetailsState,
            seriesState,
        )
    }
}

/**
 * Handles back during live fullscreen playback. An open selector closes first; otherwise the
 * player drops back to the channel preview, taking the zap session, overlay job and back-press
 * clock along so they can be reset together.
 */
private fun handleLiveBack(
    playbackPresenter: PlaybackPresenter,
    liveScreenState: MutableState<PlaybackScreen?>,
    overlayController: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    liveZapSession: LiveZapSession,
    liveModeState: MutableState<LiveTvPlaybackMode>,
    focusedChannelEntry: MutableState<CatalogEntry?>,
    fullscreenOverlayScope: CompletableJob,
    overlayVisibleState: MutableState<Boolean>,
    keepOpenAfterZap: MutableState<Boolean>,
    backPressClock: MutableState<Long>,
) {
    // The state is read once into a local, so the selector check and the chosen action come from
    // one snapshot.
    val screen = liveScreenState.value
    // With no screen or info present, this is treated as no selector open.
    val info = screen?.info
    // Live playback uses its own back mapping, liveTvPlayerBackAction, rather than
    // onDemandBackAction. Its non-selector outcome returns to the preview instead of exiting the
    // player.
    when (liveTvPlayerBackAction(info?.selector ?: PlaybackSelector.None)) {
        // Only the live playback screen state changes here. The live mode, focused channel and
        // overlay state stay as they are.
        LiveTvPlayerBackAction.CloseSelector ->
            liveScreenState.value = playbackPresenter.closeSelector()

        // Arguments are passed by position in returnFromLiveFullscreen's order. Several of them
        // are MutableState values, so a reordering there can compile and still wire the wrong
        // state.
        LiveTvPlayerBackAction.ReturnToPreview -> returnFromLiveFullscreen(
            playbackPresenter, overlayController, playerController, liveZapSession, liveModeState,
            focusedChannelEntry, liveScreenState, fullscreenOverlayScope, overlayVisibleState,
            keepOpenAfterZap, backPressClock,
        )
    }
}

/**
 * Starts a connection refresh without waiting for it. The caller returns before the refresh
 * completes, and the state is updated later by connectionRefresh.
 */
private fun requestMembershipRefresh(
    scope: CoroutineScope,
    presenter: ConnectionPresenter,
    state: MutableState<ConnectionScreen?>,
) {
    // The refresh runs in the caller's scope, so cancelling that scope also cancels an unfinished
    // refresh.
    scope.launch {
        // The presenter and the target state are captured when the coroutine starts, not read
        // again later.
        connectionRefresh(presenter, state)
    }
}

/**
 * Puts the current parental settings and the collection launcher into composition locals for
 * everything under TvAppContent. All other parameters are forwarded unchanged.
 */
@Composable
private fun ProvideTvLocals(
    launcher: ForgeCollectionLauncher,
    parentalState: State<ParentalSettings>,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    vodPlaybackPresenter: VodPlaybackPresenter,
    playbackPresenter: PlaybackPresenter,
    playerController: AndroidPlayerController,
    playerPreferences: PlayerPreferencesRepository,
    updateManifest: UpdateManifest,
    onCloseSelector: (Any?) -> Unit,
    label: String,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    scope: kotlinx.coroutines.CoroutineScope,
    seriesPresenter: SeriesPresenter,
    overlayController: OverlayAutoHideController,
    vodDetailsPresenter: VodMovieDetailsPresenter,
    moviesPresenter: MoviesPresenter,
    job: CompletableJob,
    liveZapSession: LiveZapSession,
    liveCatalogPresenter: LiveCatalogPresenter,
    channelMap: Map<*, *>,
    channelList: List<CatalogEntry>,
    loadedLiveCatalog: LiveCatalogScreen.Loaded,
    epgCoordinator: LiveEpgCoordinator,
    railDestination: ForgeRailDestination,
    focusRequester: FocusRequester,
    showOverlay: Boolean,
    showSecondary: Boolean,
    membershipGateway: ForgeMembershipGatewayHandler,
    sectionKey: String,
    categoryPreferences: ForgeCategoryPreferencesGateway,
    backContext: TvBackContext,
    stateSlot1: MutableState<ConnectionScreen?>,
    stateSlot2: MutableState<ForgeCategoryManagementRoute?>,
    stateSlot3: MutableState<ForgeCollectionsRoute?>,
    stateSlot4: MutableState<LiveCatalogScreen?>,
    stateSlot5: MutableState<CatalogEntry?>,
    stateSlot6: MutableState<LiveTvPlaybackMode>,
    stateSlot7: MutableState<Pair<ConnectionId, MoviesScreen>?>,
    stateSlot8: MutableState<Pair<ConnectionId, SeriesScreen>?>,
    stateSlot9: MutableState<Pair<ConnectionId, VodPlaying>?>,
    stateSlot10: MutableState<SeriesPlaying?>,
    stateSlot11: MutableState<Pair<ConnectionId, PlaybackHistory>?>,
    stateSlot12: MutableState<Pair<ConnectionId, ForgeCategoryOrder>?>,
    stateSlot13: MutableState<PlaybackScreen?>,
    stateSlot14: MutableState<VodPlaybackSession?>,
    stateSlot15: MutableState<SeriesPlaybackSession?>,
    stateSlot16: MutableState<SeriesDetailsTarget?>,
    stateSlot17: MutableState<SeriesTarget?>,
    stateSlot18: MutableState<EpisodeResumePrompt?>,
    stateSlot19: MutableState<VodMovieDetailsSession?>,
    stateSlot20: MutableState<ResolvedVodTarget?>,
    stateSlot21: MutableIntState,
    stateSlot22: MutableIntState,
    stateSlot23: MutableState<LiveGuideUiState?>,
    stateSlot24: MutableState<ResolvedLiveProgram?>,
    stateSlot25: MutableState<ForgeLaunchAction?>,
    liveGuidePresenter: LiveGuidePresenter,
    epgSearchDeps: TvEpgSearchDeps,
    stateSlot26: State<ConnectionState?>,
    parentalCatalogAccess: ParentalCatalogAccess,
    homePresenter: HomePresenter,
    moviesScreen: MoviesScreen,
    seriesScreen: SeriesScreen,
    collectionsRoute: ForgeCollectionsRoute,
    collectionsGateway: ForgeCollectionsGatewayHandler,
    metadataStore: MediaMetadataStore,
    collectionsRepository: CollectionsRepository,
    appContext: Context,
    stateSlot27: MutableState<Boolean>,
    generalPreferences: ForgeGeneralPreferencesRepository,
    settingsFocusRequester: FocusRequester,
    stateSlot28: MutableState<Pair<ConnectionId, ConnectionSummaries>?>,
    connectionPresenter: ConnectionPresenter,
    settingsEntryHandle: ForgeSettingsEntryHandle,
    stateSlot29: MutableState<LicenseState?>,
    licenseFooterStatus: LicenseFooterStatus,
    footerText: String,
    onDismissFooter: () -> Unit,
    latestManifest: UpdateManifest?,
    onSettingsSelected: (ForgeSettingsEntry) -> Unit,
    settingsMap: Map<*, *>,
    screenScope: CoroutineScope,
    stateSlot30: MutableState<ResolvedLiveChannel?>,
    stateSlot31: MutableState<VodMovieTarget?>,
    stateSlot32: MutableIntState,
    stateSlot33: MutableState<SeriesDetailsSession?>,
    stateSlot34: MutableIntState,
    stateSlot35: MutableState<SeriesEpisodeTarget?>,
    stateSlot36: MutableState<MediaPosterState?>,
    stateSlot37: MutableIntState,
    stateSlot38: MutableState<MediaPosterState?>,
    stateSlot39: MutableIntState,
    stateSlot40: MutableState<ForgeSection2PosterImages?>,
    stateSlot41: MutableState<Section2Type?>,
    stateSlot42: MutableIntState,
    stateSlot43: MutableState<ForgeCollectionsRoute?>,
    stateSlot44: MutableState<LiveGuideUiState?>,
    stateSlot45: State<MoviesScreen?>,
    stateSlot46: MutableState<ForgeCategoryManagementRoute?>,
    stateSlot47: MutableIntState,
    stateSlot48: MutableState<MoviesScreen?>,
    stateSlot49: MutableState<SeriesScreen?>,
    stateSlot50: MutableState<CatalogProjection?>,
    stateSlot51: State<LiveCatalogScreen?>,
    metadataCoordinator: MediaMetadataEnrichmentCoordinator,
    stateSlot52: MutableState<SeriesDetailsScreen?>,
    stateSlot53: MutableIntState,
    stateSlot54: MutableState<ResolvedVodInfoTarget?>,
    stateSlot55: MutableState<ResolvedSeriesInfoTarget?>,
    stateSlot56: MutableState<SeriesDetailsPlayback?>,
    stateSlot57: MutableState<ResolvedSeriesDetailsTarget?>,
    stateSlot58: MutableState<SeriesDetailsPlaybackScreen?>,
    stateSlot59: MutableIntState,
    stateSlot60: MutableState<ResolvedSeriesResume?>,
    stateSlot61: MutableState<SeriesResumeTarget?>,
    stateSlot62: MutableState<ResolvedVodImage?>,
    stateSlot63: MutableState<VodImagePlayback?>,
    stateSlot64: MutableState<ResolvedVodImage?>,
    stateSlot65: MutableState<VodImagePlayback?>,
    stateSlot66: MutableState<ForgePrimaryTab>,
    onTabSelected: (ForgePrimaryTab) -> Unit,
    stateSlot67: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>,
    stateSlot68: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>,
    stateSlot69: MutableState<CollectionScreen?>,
    stateSlot70: MutableState<ConnectionGroupScreen?>,
    stateSlot71: MutableState<ForgeRetainedContent<CollectionDetailState.Loaded>?>,
    stateSlot72: MutableState<ForgeRetainedContent<ConnectionGroupScreen.Success>?>,
    stateSlot73: MutableState<CollectionDestinationsBootstrap?>,
    stateSlot74: MutableState<CollectionEntryDestination?>,
    stateSlot75: MutableState<LiveCategoryBootstrap?>,
    stateSlot76: MutableState<LiveCategoryReturnDestination?>,
    stateSlot77: MutableState<Section2Type?>,
    stateSlot78: MutableState<FavoriteItemReference?>,
) {
    // parentalState.value is read during composition, so a change in parental settings recomposes
    // this provider and supplies the new value to every reader of LocalTvParentalSettings.
    CompositionLocalProvider(
        LocalTvParentalSettings provides parentalState.value,
        LocalForgeCollectionLauncher provides launcher,
    ) {
        // Every argument is passed by name, one to one. A parameter added to TvAppContent must
        // also be added to this function's signature and forwarded here.
        TvAppContent(
            seriesPlaybackPresenter = seriesPlaybackPresenter,
            vodPlaybackPresenter = vodPlaybackPresenter,
            playbackPresenter = playbackPresenter,
            playerController = playerController,
            playerPreferences = playerPreferences,
            updateManifest = updateManifest,
            onCloseSelector = onCloseSelector,
            label = label,
            seriesDetailsPresenter = seriesDetailsPresenter,
            scope = scope,
            seriesPresenter = seriesPresenter,
            overlayController = overlayController,
            vodDetailsPresenter = vodDetailsPresenter,
            moviesPresenter = moviesPresenter,
            job = job,
            liveZapSession = liveZapSession,
            liveCatalogPresenter = liveCatalogPresenter,
            channelMap = channelMap,
            channelList = channelList,
            loadedLiveCatalog = loadedLiveCatalog,
            epgCoordinator = epgCoordinator,
            railDestination = railDestination,
            focusRequester = focusRequester,
            showOverlay = showOverlay,
            showSecondary = showSecondary,
            membershipGateway = membershipGateway,
            sectionKey = sectionKey,
            categoryPreferences = categoryPreferences,
            backContext = backContext,
            stateSlot1 = stateSlot1,
            stateSlot2 = stateSlot2,
            stateSlot3 = stateSlot3,
            stateSlot4 = stateSlot4,
            stateSlot5 = stateSlot5,
            stateSlot6 = stateSlot6,
            stateSlot7 = stateSlot7,
            stateSlot8 = stateSlot8,
            stateSlot9 = stateSlot9,
            stateSlot10 = stateSlot10,
            stateSlot11 = stateSlot11,
            stateSlot12 = stateSlot12,
            stateSlot13 = stateSlot13,
            stateSlot14 = stateSlot14,
            stateSlot15 = stateSlot15,
            stateSlot16 = stateSlot16,
            stateSlot17 = stateSlot17,
            stateSlot18 = stateSlot18,
            stateSlot19 = stateSlot19,
            stateSlot20 = stateSlot20,
            stateSlot21 = stateSlot21,
            stateSlot22 = stateSlot22,
            stateSlot23 = stateSlot23,
            stateSlot24 = stateSlot24,
            stateSlot25 = stateSlot25,
            liveGuidePresenter = liveGuidePresenter,
            epgSearchDeps = epgSearchDeps,
            stateSlot26 = stateSlot26,
            parentalCatalogAccess = parentalCatalogAccess,
            homePresenter = homePresenter,
            moviesScreen = moviesScreen,
            seriesScreen = seriesScreen,
            collectionsRoute = collectionsRoute,
            collectionsGateway = collectionsGateway,
            metadataStore = metadataStore,
            collectionsRepository = collectionsRepository,
            appContext = appContext,
            stateSlot27 = stateSlot27,
            generalPreferences = generalPreferences,
            settingsFocusRequester = settingsFocusRequester,
            stateSlot28 = stateSlot28,
            connectionPresenter = connectionPresenter,
            settingsEntryHandle = settingsEntryHandle,
            stateSlot29 = stateSlot29,
            licenseFooterStatus = licenseFooterStatus,
            footerText = footerText,
            onDismissFooter = onDismissFooter,
            latestManifest = latestManifest,
            onSettingsSelected = onSettingsSelected,
            settingsMap = settingsMap,
            screenScope = screenScope,
            stateSlot30 = stateSlot30,
            stateSlot31 = stateSlot31,
            stateSlot32 = stateSlot32,
            stateSlot33 = stateSlot33,
            stateSlot34 = stateSlot34,
            stateSlot35 = stateSlot35,
            stateSlot36 = stateSlot36,
            stateSlot37 = stateSlot37,
            stateSlot38 = stateSlot38,
            stateSlot39 = stateSlot39,
            stateSlot40 = stateSlot40,
            stateSlot41 = stateSlot41,
            stateSlot42 = stateSlot42,
            stateSlot43 = stateSlot43,
            stateSlot44 = stateSlot44,
            stateSlot45 = stateSlot45,
            stateSlot46 = stateSlot46,
            stateSlot47 = stateSlot47,
            stateSlot48 = stateSlot48,
            stateSlot49 = stateSlot49,
            stateSlot50 = stateSlot50,
            stateSlot51 = stateSlot51,
            metadataCoordinator = metadataCoordinator,
            stateSlot52 = stateSlot52,
            stateSlot53 = stateSlot53,
            stateSlot54 = stateSlot54,
            stateSlot55 = stateSlot55,
            stateSlot56 = stateSlot56,
            stateSlot57 = stateSlot57,
            stateSlot58 = stateSlot58,
            stateSlot59 = stateSlot59,
            stateSlot60 = stateSlot60,
            stateSlot61 = stateSlot61,
            stateSlot62 = stateSlot62,
            stateSlot63 = stateSlot63,
            stateSlot64 = stateSlot64,
            stateSlot65 = stateSlot65,
            stateSlot66 = stateSlot66,
            onTabSelected = onTabSelected,
            stateSlot67 = stateSlot67,
            stateSlot68 = stateSlot68,
            stateSlot69 = stateSlot69,
            stateSlot70 = stateSlot70,
            stateSlot71 = stateSlot71,
            stateSlot72 = stateSlot72,
            stateSlot73 = stateSlot73,
            stateSlot74 = stateSlot74,
            stateSlot75 = stateSlot75,
            stateSlot76 = stateSlot76,
            stateSlot77 = stateSlot77,
            stateSlot78 = stateSlot78,
        )
    }
}
