/*
 * Starts a background connection refresh and wraps the TV app's main content in two composition
 * locals. requestMembershipRefresh launches connectionRefresh in a caller-supplied coroutine scope
 * and returns at once, handing it the MutableState slot that holds the current ConnectionScreen.
 * ProvideTvLocals is a composable pass-through. It puts the current parental settings and a
 * collection launcher into composition locals, then calls TvAppContent inside that scope. It
 * passes every remaining presenter, controller, repository, callback and state holder to
 * TvAppContent by name, unchanged. The many MutableState and MutableIntState holders belong to the
 * caller and are shared by reference, so TvAppContent and its children read and write the same
 * slots the caller holds.
 */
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

/**
 * Fire-and-forget wrapper: it returns as soon as the coroutine is scheduled and gives the caller
 * no Job, so the caller can neither await the refresh nor cancel it on its own. The refresh lives
 * as long as the given scope; cancelling that scope cancels any refresh still in flight. Each call
 * starts a separate coroutine, and nothing here joins or cancels one started earlier, so two quick
 * calls run two refreshes that both get the same state slot.
 */
private fun requestMembershipRefresh(
    scope: CoroutineScope,
    presenter: ConnectionPresenter,
    state: MutableState<ConnectionScreen?>,
) {
    // The Job that launch returns is discarded on purpose, as the wrapper is meant to be
    // fire-and-forget. The coroutine uses the scope's own dispatcher and context, because none is
    // given here. Where the refresh runs therefore depends on how the caller built the scope, and
    // an exception thrown inside is handled by that scope's rules, not by the caller of
    // requestMembershipRefresh.
    scope.launch {
        // The MutableState handle itself is passed, not its current value. Whatever
        // connectionRefresh assigns to it is seen by every composable that reads that slot, and
        // Compose recomposes those readers on the next frame. Passing only state.value here would
        // hand over a snapshot and cut that link.
        connectionRefresh(presenter, state)
    }
}

/**
 * Adds no logic or layout of its own. It installs two composition locals and then calls
 * TvAppContent with the rest of its arguments. launcher and parentalState are the only parameters
 * not passed on by name; the content below reaches them through LocalForgeCollectionLauncher and
 * LocalTvParentalSettings. Every other parameter goes to the argument of the same name, so a new
 * state slot or dependency must be added in three places: this signature, the call below, and
 * TvAppContent's signature. Mixing up two slots of the same type, such as the paired
 * ResolvedVodImage or VodImagePlayback holders, would still compile.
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
    // parentalState.value is read during composition, so this composable subscribes to that State.
    // When a new ParentalSettings value is set, this scope recomposes and the new value flows
    // through LocalTvParentalSettings to every descendant that reads it. The launcher is provided
    // as-is and is not wrapped in State, so a different launcher instance reaches descendants only
    // when this composable is called again with it.
    CompositionLocalProvider(
        LocalTvParentalSettings provides parentalState.value,
        LocalForgeCollectionLauncher provides launcher,
    ) {
        // TvAppContent must be called inside the provider lambda. Only composables in this lambda
        // see the values provided above, and a call outside it would not get these parental
        // settings or this launcher. The state slots are passed as holders, not unwrapped, so
        // their values are read only where TvAppContent or its children access .value. A change to
        // one of them recomposes just those readers, not ProvideTvLocals, since this composable
        // reads no slot except parentalState.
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
