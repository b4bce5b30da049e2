package com.melsazo.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.settings.ForgeSettingsSectionId
import com.melsazo.app.settings.findActivity
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomePresenter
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
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
private fun railContent(
    destination: ForgeRailDestination,
    row: ConnectionRow?,
    list: List<ForgeRailItem>,
    requester: FocusRequester,
    settings: MutableState<Boolean>,
    job: CompletableJob,
    session: LiveZapSession,
    controller: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    presenter: PlaybackPresenter,
    guidePresenter: LiveGuidePresenter,
    coordinator: LiveEpgCoordinator,
    liveCatalogPresenter: LiveCatalogPresenter,
    vodPlaybackPresenter: VodPlaybackPresenter,
    vodDetailsPresenter: VodMovieDetailsPresenter,
    scope: CoroutineScope,
    moviesPresenter: MoviesPresenter,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesPresenter: SeriesPresenter,
    homePresenter: HomePresenter,
    connectionPresenter: ConnectionPresenter,
    settingsSection: MutableState<ForgeSettingsSectionId>,
    access: ParentalCatalogAccess,
    context: Context,
    collectionsGateway: MelsaZoTvAppKt_MelsaZoTvApp_collectionsGateway?,
    firstRailFocusRequester: FocusRequester,
    railBrowsing: MutableState<Boolean>,
    liveBrowsing: MutableState<Boolean>,
    liveScreen: MutableState<LiveCatalogScreen>,
    liveJob: MutableState<Job?>,
    liveChannel: MutableState<LiveChannelId?>,
    guideFlag: MutableState<Boolean>,
    guideIndex: MutableState<Int>,
    guideJob: MutableState<Job?>,
    guidePlayback: MutableState<PlaybackScreen>,
    liveMode: MutableState<LiveTvPlaybackMode>,
    guideScroll: MutableState<GuideScrollSnapshot?>,
    guideState: MutableState<LiveGuideUiState?>,
    guideVisible: MutableState<Boolean>,
    categoryPair: MutableState<Pair<CategoryCatalog, String?>?>,
    liveCatalogJob: MutableState<Job?>,
    liveTvJob: MutableState<Job?>,
    liveTvFlag: MutableState<Boolean>,
    liveTvSnapshot: MutableState<LiveTvCatalogSnapshot?>,
    vodJob: MutableState<Job?>,
    vodPlaybackScreen: MutableState<VodPlaybackScreen>,
    vodDetailsScreen: MutableState<VodMovieDetailsScreen>,
    moviesScreen: MutableState<MoviesScreen>,
    moviesPageIndex: MutableIntState,
    moviesJob: MutableState<Job?>,
    moviesConnectionId: MutableState<ConnectionId?>,
    moviesCount: MutableIntState,
    moviesLoadJob: MutableState<Job?>,
    moviesRetained: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>,
    moviesSnapshot: MutableState<MoviesCatalogSnapshot?>,
    seriesPlaybackJob: MutableState<Job?>,
    seriesPlaybackScreen: MutableState<SeriesPlaybackScreen>,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
    seriesScreen: MutableState<SeriesScreen>,
    seriesPageIndex: MutableIntState,
    seriesJob: MutableState<Job?>,
    seriesDetailsSnapshot: MutableState<SeriesDetailsSnapshot?>,
    seriesConnectionId: MutableState<ConnectionId?>,
    seriesCount: MutableIntState,
    seriesLoadJob: MutableState<Job?>,
    seriesRetained: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>,
    seriesSnapshot: MutableState<SeriesCatalogSnapshot?>,
    collectionsRoute: MutableState<ForgeCollectionsRoute?>,
    collectionsLiveCache: MutableState<ForgeCollectionsLiveCache?>,
    collectionsOpen: MutableState<Boolean>,
    collectionTarget: MutableState<Pair<ConnectionId, ForgeCollectionTarget>?>,
    railBusy: MutableState<Boolean>,
    homeIndex: MutableIntState,
    homeJob: MutableState<Job?>,
    homeState: MutableState<HomeState?>,
    connectionScreen: MutableState<ConnectionScreen>,
    epgSnapshot: MutableState<LiveEpgSnapshot?>,
    searchQuery: MutableState<String?>,
    moviesOrigin: MutableState<DetailsOrigin>,
    seriesOrigin: MutableState<DetailsOrigin>,
) {
    // Null when no connection is selected, so the rail is shown without an account.
    val account = row?.let { currentRow -> ForgeRailAccount(currentRow.displayName, currentRow.type) }
    // Only the presenters, scope, context and the other keys listed here rebuild this callback.
    // The MutableState holders are captured once, but navigate reads and writes them through
    // .value, so it always sees current values. A new holder instance passed in is only picked up
    // after one of the keys changes.
    val onSelect = remember(
        list,
        destination,
        requester,
        settings,
        job,
        session,
        controller,
        playerController,
        presenter,
        guidePresenter,
        coordinator,
        liveCatalogPresenter,
        vodPlaybackPresenter,
        vodDetailsPresenter,
        scope,
        moviesPresenter,
        seriesPlaybackPresenter,
        seriesDetailsPresenter,
        seriesPresenter,
        homePresenter,
        connectionPresenter,
        settingsSection,
        row,
        access,
        context,
        collectionsGateway,
    ) {
        { targetDestination: ForgeRailDestination ->
            navigate(
                list, destination, requester, row, collectionsGateway, liveBrowsing, liveScreen,
                presenter, scope, liveJob, liveChannel, session, controller, playerController, job,
                guideFlag, guideIndex, guideJob, guidePlayback, liveMode, guideScroll, guideState,
                guidePresenter, guideVisible, settings, coordinator, liveCatalogPresenter, categoryPair,
                liveCatalogJob, liveTvJob, liveTvFlag, liveTvSnapshot, vodDetailsPresenter, moviesPresenter,
                vodPlaybackPresenter, vodJob, vodPlaybackScreen, vodDetailsScreen, moviesScreen,
                moviesPageIndex, moviesJob, moviesConnectionId, moviesCount, moviesLoadJob, moviesRetained,
                moviesSnapshot, seriesDetailsPresenter, seriesPresenter, seriesPlaybackPresenter,
                seriesPlaybackJob, seriesPlaybackScreen, seriesDetailsScreen, seriesScreen, seriesPageIndex,
                seriesJob, seriesDetailsSnapshot, seriesConnectionId, seriesCount, seriesLoadJob,
                seriesRetained, seriesSnapshot, collectionsRoute, collectionsLiveCache, collectionsOpen,
                collectionTarget, railBusy, homeIndex, homeJob, homePresenter, homeState,
                connectionPresenter, connectionScreen, settingsSection, epgSnapshot, context, access,
                searchQuery, moviesOrigin, seriesOrigin,
                targetDestination,
            )
        }
    }
    // A no-op dismiss handler, remembered so the rail receives the same instance on every
    // recomposition.
    val onDismiss = remember { {} }
    // Keyed only on the requester, so a new FocusRequester rebuilds this callback.
    val onFocus = remember(requester) {
        { requester.requestFocus() }
    }
    // Uses the same keys as onSelect. It always routes to Connections, which bypasses the rail's
    // own selection target but still goes through the enabled-item check in navigate.
    val onConnections = remember(
        list,
        destination,
        requester,
        settings,
        job,
        session,
        controller,
        playerController,
        presenter,
        guidePresenter,
        coordinator,
        liveCatalogPresenter,
        vodPlaybackPresenter,
        vodDetailsPresenter,
        scope,
        moviesPresenter,
        seriesPlaybackPresenter,
        seriesDetailsPresenter,
        seriesPresenter,
        homePresenter,
        connectionPresenter,
        settingsSection,
        row,
        access,
        context,
        collectionsGateway,
    ) {
        {
            navigate(
                list, destination, requester, row, collectionsGateway, liveBrowsing, liveScreen,
                presenter, scope, liveJob, liveChannel, session, controller, playerController, job,
                guideFlag, guideIndex, guideJob, guidePlayback, liveMode, guideScroll, guideState,
                guidePresenter, guideVisible, settings, coordinator, liveCatalogPresenter, categoryPair,
                liveCatalogJob, liveTvJob, liveTvFlag, liveTvSnapshot, vodDetailsPresenter, moviesPresenter,
                vodPlaybackPresenter, vodJob, vodPlaybackScreen, vodDetailsScreen, moviesScreen,
                moviesPageIndex, moviesJob, moviesConnectionId, moviesCount, moviesLoadJob, moviesRetained,
                moviesSnapshot, seriesDetailsPresenter, seriesPresenter, seriesPlaybackPresenter,
                seriesPlaybackJob, seriesPlaybackScreen, seriesDetailsScreen, seriesScreen, seriesPageIndex,
                seriesJob, seriesDetailsSnapshot, seriesConnectionId, seriesCount, seriesLoadJob,
                seriesRetained, seriesSnapshot, collectionsRoute, collectionsLiveCache, collectionsOpen,
                collectionTarget, railBusy, homeIndex, homeJob, homePresenter, homeState,
                connectionPresenter, connectionScreen, settingsSection, epgSnapshot, context, access,
                searchQuery, moviesOrigin, seriesOrigin,
                ForgeRailDestination.Connections,
            )
            Unit
        }
    }
    // Stores the rail's expanded state in railBrowsing. A new railBrowsing holder rebuilds the
    // callback.
    val onLiveBrowsingChange = remember(railBrowsing) {
        { isExpanded: Boolean -> railBrowsing.value = isExpanded }
    }
    ForgeCinematicNavigationRail(
        items = list,
        destination = destination,
        account = account,
        firstDestinationFocusRequester = firstRailFocusRequester,
        onSelect = onSelect,
        onDismissUtility = onDismiss,
        onFocusFirstDestination = onFocus,
        onOpenConnections = onConnections,
        onLiveBrowsingChange = onLiveBrowsingChange,
    )
}

private fun onConfirmConnectionDelete(
    screen: ConnectionScreen?,
    scope: CoroutineScope,
    pendingDelete: MutableState<ConnectionId?>,
    presenter: ConnectionPresenter,
    screenState: MutableState<ConnectionScreen>,
) {
    // The screen must be ConfirmDelete. Any other screen, or null, makes this cast throw.
    val deletion = screen as ConnectionScreen.ConfirmDelete
    // The pending id is recorded synchronously, before the coroutine starts, so it is already set
    // when the deletion runs.
    pendingDelete.value = deletion.profile.id
    scope.launch { deleteConnectionAfterConfirm(presenter, screenState) }
}

private fun onCancelConnectionDelete(
    scope: CoroutineScope,
    presenter: ConnectionPresenter,
    screen: MutableState<ConnectionScreen>,
) {
    // Cancellation runs in the coroutine, so the screen state changes only after this call
    // returns.
    scope.launch { cancelConnectionDelete(presenter, screen) }
}

private fun onCloseDetails(
    context: Context,
    state: MutableState<Boolean>,
) {
    // The flag is cleared first. If the context has no hosting activity, clearing the flag is all
    // that happens.
    state.value = false
    // This finishes the whole hosting activity, not only the details view.
    findActivity(context)?.finish()
}

internal fun navigate(
    list: List<ForgeRailItem>,
    destination: ForgeRailDestination,
    requester: FocusRequester,
    row: ConnectionRow?,
    gateway: MelsaZoTvAppKt_MelsaZoTvApp_collectionsGateway?,
    liveBrowsing: MutableState<Boolean>,
    liveScreen: MutableState<LiveCatalogScreen>,
    presenter: PlaybackPresenter,
    scope: CoroutineScope,
    liveJob: MutableState<Job?>,
    liveChannel: MutableState<LiveChannelId?>,
    session: LiveZapSession,
    controller: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    job: CompletableJob,
    guideFlag: MutableState<Boolean>,
    guideIndex: MutableState<Int>,
    guideJob: MutableState<Job?>,
    guidePlayback: MutableState<PlaybackScreen>,
    liveMode: MutableState<LiveTvPlaybackMode>,
    guideScroll: MutableState<GuideScrollSnapshot?>,
    guideState: MutableState<LiveGuideUiState?>,
    guidePresenter: LiveGuidePresenter,
    guideVisible: MutableState<Boolean>,
    settings: MutableState<Boolean>,
    coordinator: LiveEpgCoordinator,
    liveCatalogPresenter: LiveCatalogPresenter,
    categoryPair: MutableState<Pair<CategoryCatalog, String?>?>,
    liveCatalogJob: MutableState<Job?>,
    liveTvJob: MutableState<Job?>,
    liveTvFlag: MutableState<Boolean>,
    liveTvSnapshot: MutableState<LiveTvCatalogSnapshot?>,
    vodDetailsPresenter: VodMovieDetailsPresenter,
    moviesPresenter: MoviesPresenter,
    vodPlaybackPresenter: VodPlaybackPresenter,
    vodJob: MutableState<Job?>,
    vodPlaybackScreen: MutableState<VodPlaybackScreen>,
    vodDetailsScreen: MutableState<VodMovieDetailsScreen>,
    moviesScreen: MutableState<MoviesScreen>,
    moviesPageIndex: MutableIntState,
    moviesJob: MutableState<Job?>,
    moviesConnectionId: MutableState<ConnectionId?>,
    moviesCount: MutableIntState,
    moviesLoadJob: MutableState<Job?>,
    moviesRetained: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>,
    moviesSnapshot: MutableState<MoviesCatalogSnapshot?>,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesPresenter: SeriesPresenter,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    seriesPlaybackJob: MutableState<Job?>,
    seriesPlaybackScreen: MutableState<SeriesPlaybackScreen>,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
    seriesScreen: MutableState<SeriesScreen>,
    seriesPageIndex: MutableIntState,
    seriesJob: MutableState<Job?>,
    seriesDetailsSnapshot: MutableState<SeriesDetailsSnapshot?>,
    seriesConnectionId: MutableState<ConnectionId?>,
    seriesCount: MutableIntState,
    seriesLoadJob: MutableState<Job?>,
    seriesRetained: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>,
    seriesSnapshot: MutableState<SeriesCatalogSnapshot?>,
    collectionsRoute: MutableState<ForgeCollectionsRoute?>,
    collectionsLiveCache: MutableState<ForgeCollectionsLiveCache?>,
    collectionsOpen: MutableState<Boolean>,
    collectionTarget: MutableState<Pair<ConnectionId, ForgeCollectionTarget>?>,
    railBusy: MutableState<Boolean>,
    homeIndex: MutableIntState,
    homeJob: MutableState<Job?>,
    homePresenter: HomePresenter,
    homeState: MutableState<HomeState?>,
    connectionPresenter: ConnectionPresenter,
    connectionScreen: MutableState<ConnectionScreen>,
    settingsSection: MutableState<ForgeSettingsSectionId>,
    epgSnapshot: MutableState<LiveEpgSnapshot?>,
    context: Context,
    access: ParentalCatalogAccess,
    searchQuery: MutableState<String?>,
    moviesOrigin: MutableState<DetailsOrigin>,
    seriesOrigin: MutableState<DetailsOrigin>,
    targetDestination: ForgeRailDestination,
) {
    // Identity match on the destination, and the item must be enabled. An unknown or disabled
    // target returns before any state is touched, so the current section stays open.
    val item = list.firstOrNull { entry ->
        entry.destination === targetDestination && entry.enabled
    } ?: return
    // Reselecting the current destination never closes or reloads it. Settings only sets
    // liveBrowsing, and every other destination moves focus back to the requester.
    if (item.destination === destination) {
        when (item.destination) {
            ForgeRailDestination.Settings -> liveBrowsing.value = true
            else -> requester.requestFocus()
        }
        return
    }
    // Going from live TV to the guide opens the guide over the loaded live catalog, if there is one.
    if (destination === ForgeRailDestination.LiveTv && targetDestination === ForgeRailDestination.Guide) {
        // If the live catalog is not Loaded, nothing opens. The method still returns below, so
        // live TV is left untouched.
        val loaded = currentLiveScreen(liveScreen) as? LiveCatalogScreen.Loaded
        if (loaded != null) {
            openGuide(
                presenter, scope,
                liveJob,
                liveChannel, session, controller,
                playerController, job, guideFlag, guideIndex, guideJob, guidePlayback, liveMode,
                guideScroll, guideState, guidePresenter, loaded,
            )
        }
        // This path never runs closeLiveSection, so playback and the loaded catalog survive the
        // switch to the guide.
        return
    }
    // The guide is hidden before any section is closed or opened.
    guideVisible.value = false
    // The current section is always closed before the target is opened, so the two sections never
    // hold jobs or playback at once.
    when (destination) {
        ForgeRailDestination.Settings -> {
            settings.value = false
        }
        ForgeRailDestination.LiveTv -> {
            closeLiveSection(
                guidePresenter, coordinator,
                liveCatalogPresenter, categoryPair,
                session, controller, playerController,
                presenter, job, guideFlag, guideIndex, guideJob, guidePlayback,
                liveMode, liveCatalogJob, liveTvJob,
                liveTvFlag, liveJob, guideState, liveScreen,
                liveTvSnapshot,
                liveChannel,
            )
        }
        // Movies tear-down receives the shared category pair and player controller, because
        // leaving the section must release playback as well as the catalog.
        ForgeRailDestination.Movies -> closeMovies(
            vodDetailsPresenter, moviesPresenter, categoryPair, playerController,
            controller, vodPlaybackPresenter,
            scope, vodJob, vodPlaybackScreen, vodDetailsScreen, moviesScreen,
            moviesPageIndex,
            moviesJob,
            moviesConnectionId, moviesCount,
            moviesLoadJob,
            moviesRetained,
            moviesSnapshot,
        )
        ForgeRailDestination.Series -> closeSeries(
            seriesDetailsPresenter, seriesPresenter, categoryPair, playerController,
            controller, seriesPlaybackPresenter,
            scope,
            seriesPlaybackJob,
            seriesPlaybackScreen, seriesDetailsScreen,
            seriesScreen,
            seriesPageIndex,
            seriesJob, seriesDetailsSnapshot,
            seriesConnectionId,
            seriesCount,
            seriesLoadJob,
            seriesRetained,
            seriesSnapshot,
        )
        // Clears the route, live cache, open flag and target together so Collections leaves no
        // partial state behind.
        ForgeRailDestination.Collections -> closeCollections(
            collectionsRoute, collectionsLiveCache, collectionsOpen, collectionTarget,
        )
        else -> Unit
    }
    // Leaving live TV also drops the collections overlay if it is open. closeLiveSection is not
    // given collectionsOpen, so it cannot clear it.
    if (destination === ForgeRailDestination.LiveTv && isCollectionsOpen(collectionsOpen)) {
        setCollectionsOpen(collectionsOpen, false)
    }
    when (item.destination) {
        // Search opens nothing here, but the section being left has still been closed above.
        ForgeRailDestination.Search,
        -> Unit
        ForgeRailDestination.Connections -> {
            openConnections(
                scope, collectionsRoute, collectionsLiveCache,
                collectionsOpen, collectionTarget,
                railBusy, connectionPresenter, connectionScreen,
            )
            Unit
        }
        // Going Home uses the same railBusy flag as the catalog sections.
        ForgeRailDestination.Home -> {
            returnToHome(railBusy, scope, homeIndex, homeJob, homePresenter, homeState)
            Unit
        }
        ForgeRailDestination.LiveTv,
        ForgeRailDestination.Guide,
        -> {
            // With no connection row, this returns after the previous section has already been
            // closed. The user is left with nothing open, and railBusy is not set.
            val current = row ?: return
            // The rail is marked busy before the load is launched.
            setBusy(railBusy, true)
            // The Loading state with the connection name is set before the load starts, so the
            // previous catalog is not shown while it runs.
            setLiveScreen(liveScreen, LiveCatalogScreen.Loading(current.displayName))
            // LiveTv and Guide share one loading path. The only difference is the openGuide flag,
            // which is true for Guide.
            openLiveSection(
                coordinator, scope, session, controller, playerController,
                presenter, job,
                guideFlag, guideIndex, guideJob,
                guidePlayback,
                liveMode, collectionsOpen, liveTvSnapshot, liveChannel,
                epgSnapshot, liveCatalogJob, liveCatalogPresenter,
                context, liveScreen,
                access, collectionsLiveCache, liveJob, guideScroll, guideState, guidePresenter,
                searchQuery,
                categoryPair,
                liveTvJob,
                liveTvFlag,
                current.id,
                openGuide = item.destination === ForgeRailDestination.Guide,
            )
        }
        ForgeRailDestination.Movies -> {
            val current = row ?: return
            // The rail is marked busy before the movies load is launched.
            setBusy(railBusy, true)
            openMoviesSection(
                moviesPresenter, scope,
                vodDetailsPresenter,
                moviesPageIndex,
                moviesJob, vodDetailsScreen, moviesConnectionId,
                moviesOrigin,
                moviesSnapshot,
                moviesCount,
                moviesLoadJob,
                moviesRetained,
                moviesScreen,
                current.id,
                current.displayName,
            )
        }
        ForgeRailDestination.Series -> {
            val current = row ?: return
            // The rail is marked busy before the series load is launched.
            setBusy(railBusy, true)
            openSeriesSection(
                scope, seriesDetailsPresenter, seriesPresenter, categoryPair,
                playerController, controller,
                seriesPlaybackPresenter,
                seriesPlaybackJob,
                seriesPlaybackScreen, seriesDetailsScreen,
                seriesScreen,
                seriesPageIndex,
                seriesJob,
                seriesDetailsSnapshot,
                seriesConnectionId,
                seriesCount, seriesLoadJob,
                seriesRetained,
                seriesSnapshot,
                seriesOrigin,
                current.id,
                current.displayName,
            )
        }
        ForgeRailDestination.Settings -> {
            // Opening Settings from another destination always starts at the General section,
            // whatever section was last shown.
            setSettingsSection(settingsSection, ForgeSettingsSectionId.General)
            settings.value = true
            liveBrowsing.value = true
        }
        ForgeRailDestination.Collections -> {
            val current = row
            // Both a connection row and a collections gateway are required. If either is null,
            // this returns with the previous section already closed and no busy flag set.
            if (current == null || gateway == null) return
            setBusy(railBusy, true)
            // Clears any earlier route, live cache and target before the new route is set.
            // Otherwise a route from another connection could carry over its cached state.
            closeCollections(
                collectionsRoute, collectionsLiveCache, collectionsOpen, collectionTarget,
            )
            setCollectionsRoute(
                collectionsRoute, ForgeCollectionsRoute(
                    connectionId = current.id,
                    connectionName = current.displayName,
                    connectionType = current.type,
                )
            )
        }
    }
}
