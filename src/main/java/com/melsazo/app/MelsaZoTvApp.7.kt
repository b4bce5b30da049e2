package com.melsazo.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.presentation.connection.ConnectionForm
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.series.continueWatchingSeriesCategory
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Click and focus handlers for the series, live TV, collections, connections
// and parental screens. The state accessors they use (seriesScreen,
// setConnectionBusy and the like), openWhenAllowed and openCollectionItem are
// declared with the MelsaZoTvApp composable.
private fun seriesItemSelected(
    seriesPresenter: SeriesPresenter,
    detailsOriginState: MutableState<DetailsOrigin?>,
    seriesScreenState: MutableState<SeriesScreen>,
    detailsScreenState: MutableState<SeriesDetailsScreen?>,
    detailsPresenter: SeriesDetailsPresenter,
    scope: CoroutineScope,
    detailsConnectionIdState: MutableState<String?>,
    snapshotState: MutableState<SeriesCatalogSnapshot?>,
    detailsRequestIdState: MutableIntState,
    jobState: MutableState<Job?>,
    pendingOpenRequestIdState: MutableIntState,
    parentalAccess: ParentalCatalogAccess,
    item: SeriesItem,
    snapshot: SeriesCatalogSnapshot,
) {
    detailsOriginState.setDetailsOrigin(DetailsOrigin.Catalog)
    val loaded = seriesScreenState.seriesScreen as? SeriesScreen.Loaded ?: return
    // Clicks are ignored while the catalog projection is still pending or the presenter cannot
    // present this screen. The details origin above is still set to Catalog.
    if (loaded.projectionPending || !seriesPresenter.canPresent(loaded)) return
    val ref = ParentalContentRef(CategoryCatalog.Series, item.id)
    // The open action runs only if parental access allows this series for the screen's connection.
    // The guard below is checked again at that point.
    openWhenAllowed(
        scope,
        pendingOpenRequestIdState,
        parentalAccess,
        loaded.connectionId,
        ref,
        {
            // Only open while the same catalog screen is shown and no details are open.
            seriesScreenState.seriesScreen === loaded &&
                detailsScreenState.seriesDetailsScreen == null
        },
        {
            detailsConnectionIdState.setSeriesConnectionId(loaded.connectionId)
            // A resume episode is looked up only when the click comes from the continue-watching
            // category. In any other category, details open without one.
            val continueEpisode =
                if (loaded.selectedCategoryId == continueWatchingSeriesCategory.id) {
                    seriesPresenter.continueWatchingEpisode(item.id)
                } else {
                    null
                }
            snapshotState.setSeriesSnapshot(snapshot)
            // Bumping the request id marks every load still in flight as stale. The launched load
            // below checks the id before publishing its result.
            detailsRequestIdState.setSeriesRequestId(getSeriesRequestId(detailsRequestIdState) + 1)
            // Cancel the previous load and close the presenter before showing Loading, so an
            // earlier item's load cannot finish into this item's details.
            jobState.getSeriesJob()?.cancel()
            detailsPresenter.close()
            detailsScreenState.setSeriesDetailsScreen(
                SeriesDetailsScreen.Loading(
                    item.id,
                    item.name,
                    item.coverUrl,
                ),
            )
            // Read back after the increment, so this load carries the newest id.
            val requestId = getSeriesRequestId(detailsRequestIdState)
            jobState.setSeriesJob(
                scope.launch {
                    val detailsScreen = detailsPresenter.load(loaded, item, continueEpisode)
                    // Apply the result only if no newer details request started while loading, and
                    // the catalog screen is still the same Loaded instance (identity, not
                    // equality). Otherwise a slow load could overwrite newer details or appear
                    // over a different catalog.
                    if (requestId == getSeriesRequestId(detailsRequestIdState) &&
                        seriesScreenState.seriesScreen === loaded
                    ) {
                        detailsScreenState.setSeriesDetailsScreen(detailsScreen)
                    }
                },
            )
        },
    )
}

private fun liveCatalogStart(
    scope: CoroutineScope,
    presenter: LiveCatalogPresenter,
    liveCatalogScreenState: MutableState<LiveCatalogScreen>,
    liveJobState: MutableState<Job?>,
    pendingFullscreenState: MutableState<Boolean>,
    jobState: MutableState<Job?>,
) {
    jobState.setLoadJob(
        scope.launch {
            val screen = presenter.load()
            liveCatalogScreenState.setLiveCatalogScreen(screen)
            // Any non-Loaded result (for example an error or empty state) stops the running live
            // preview job and drops a pending fullscreen switch. Otherwise neither would have a
            // channel list to act on.
            if (screen !is LiveCatalogScreen.Loaded) {
                liveJobState.getLiveJob()?.cancel()
                pendingFullscreenState.setPendingLiveFullscreen(false)
            }
        },
    )
}

private fun liveChannelSelected(
    screen: MutableState<LiveCatalogScreen>,
    presenter: LiveCatalogPresenter,
    controller: AndroidPlayerController,
    scope: CoroutineScope,
    snapshotState: MutableState<LiveTvCatalogSnapshot?>,
    liveJobState: MutableState<Job?>,
    playbackModeState: MutableState<LiveTvPlaybackMode>,
    playbackPresenter: PlaybackPresenter,
    epgCoordinator: LiveEpgCoordinator,
    previewErrorState: MutableState<String?>,
    channel: LiveChannelRow,
    snapshot: LiveTvCatalogSnapshot,
) {
    val loaded = screen.liveCatalogScreen as? LiveCatalogScreen.Loaded ?: return
    snapshotState.setLiveSnapshot(snapshot)
    // The focused channel is recorded even though the preview starts asynchronously, so focus
    // returns here if the preview fails.
    screen.setLiveCatalogScreen(presenter.rememberFocusedChannel(channel.id))
    // The old preview job is cancelled and the player stopped before the new preview starts.
    // Without this, two previews could race, and the slower one would set the error state for the
    // wrong channel.
    liveJobState.getLiveJob()?.cancel()
    controller.stop()
    playbackModeState.setLivePlaybackMode(LiveTvPlaybackMode.Preview)
    liveJobState.setLiveJob(
        scope.launch {
            // The stored value is whatever playPreview returns, so a later successful preview can
            // overwrite an earlier error.
            previewErrorState.value = playbackPresenter.playPreview(loaded, channel, epgCoordinator)
        },
    )
}

/**
 * True only when a playback screen exists, the player is on this channel, and the mode is still
 * Preview. A fullscreen session on the same channel does not count.
 */
private fun isPreviewPlaying(
    playbackPresenter: PlaybackPresenter,
    channelId: LiveChannelId?,
    playbackScreenState: MutableState<PlaybackScreen?>,
    playbackModeState: MutableState<LiveTvPlaybackMode>,
): Boolean =
    playbackScreenState.livePlaybackScreen != null &&
        playbackPresenter.currentChannelId() == channelId &&
        playbackModeState.livePlaybackMode == LiveTvPlaybackMode.Preview

private fun switchPreviewToFullscreen(
    snapshot: LiveTvCatalogSnapshot,
    playbackPresenter: PlaybackPresenter,
    snapshotState: MutableState<LiveTvCatalogSnapshot?>,
    playbackModeState: MutableState<LiveTvPlaybackMode>,
    playbackScreenState: MutableState<PlaybackScreen?>,
) {
    snapshotState.setLiveSnapshot(snapshot)
    // Only the mode changes and the overlay is shown. No play call is made here, so the preview
    // stream keeps running into fullscreen.
    playbackModeState.setLivePlaybackMode(LiveTvPlaybackMode.FullscreenFromPreview)
    playbackScreenState.setLivePlaybackScreen(playbackPresenter.showOverlay())
}

private fun onLiveChannelPreview(
    scope: CoroutineScope,
    screen: MutableState<LiveCatalogScreen>,
    presenter: LiveCatalogPresenter,
    playbackPresenter: PlaybackPresenter,
    playbackScreenState: MutableState<PlaybackScreen?>,
    previewRequest: MutableIntState,
    channel: LiveChannelRow,
) {
    val loaded = screen.liveCatalogScreen as? LiveCatalogScreen.Loaded ?: return
    scope.launch {
        // The id is taken and stored before openChannel suspends. A preview started meanwhile
        // bumps it, so the comparison below discards this older result and playback is not started
        // for the wrong channel.
        val requestId = previewRequest.previewRequestId + 1
        previewRequest.setPreviewRequestId(requestId)
        val updated = presenter.openChannel(loaded, channel)
        if (requestId == previewRequest.previewRequestId) {
            screen.setLiveCatalogScreen(updated)
            playbackScreenState.setLivePlaybackScreen(playbackPresenter.play(channel))
        }
    }
}

private fun onLiveChannelInfo(
    scope: CoroutineScope,
    screen: MutableState<LiveCatalogScreen>,
    presenter: LiveCatalogPresenter,
    channel: LiveChannelRow,
) {
    // Info is requested only from a Loaded catalog. The update replaces the whole screen state
    // once channelInfo returns.
    val loaded = screen.liveCatalogScreen as? LiveCatalogScreen.Loaded ?: return
    scope.launch {
        screen.setLiveCatalogScreen(presenter.channelInfo(loaded, channel))
    }
}

private fun onCollectionItemClick(
    collectionsRoute: ForgeCollectionsRoute,
    forgeCollections: ForgeCollectionCatalog,
    scope: CoroutineScope,
    parentalAccess: ParentalCatalogAccess,
    context: Context,
    navigationState: MutableState<*>,
    homeState: MutableState<*>,
    detailsOriginState: MutableState<*>,
    epgCoordinator: LiveEpgCoordinator,
    zapSession: LiveZapSession,
    overlayController: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    playbackPresenter: PlaybackPresenter,
    playerJob: CompletableJob,
    playbackScreenState: MutableState<*>,
    playbackModeState: MutableState<*>,
    playbackJobState: MutableState<*>,
    overlayState: MutableState<*>,
    playbackErrorState: MutableState<*>,
    liveSnapshotState: MutableState<*>,
    liveJobState: MutableState<*>,
    playerSourceState: MutableState<*>,
    zapState: MutableState<*>,
    resumeState: MutableState<*>,
    liveCatalogPresenter: LiveCatalogPresenter,
    liveCatalogScreenState: MutableState<*>,
    liveFocusState: MutableState<*>,
    liveLoadJobState: MutableState<*>,
    pendingFullscreenState: MutableState<*>,
    liveGuidePresenter: LiveGuidePresenter,
    liveGuideScreenState: MutableState<*>,
    liveGuideJobState: MutableState<*>,
    liveGuideFocusState: MutableState<*>,
    settingsState: State<*>,
    vodMovieDetailsPresenter: VodMovieDetailsPresenter,
    vodDetailsRequestIdState: MutableIntState,
    vodDetailsScreenState: MutableState<*>,
    vodDetailsJobState: MutableState<*>,
    vodSnapshotState: MutableState<*>,
    vodPlaybackScreenState: MutableState<*>,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    seriesPlaybackScreenState: MutableState<*>,
    seriesPlaybackJobState: MutableState<*>,
    seriesPresenter: SeriesPresenter,
    seriesScreenState: MutableState<*>,
    seriesDetailsScreenState: MutableState<*>,
    seriesDetailsRequestIdState: MutableIntState,
    seriesDetailsJobState: MutableState<*>,
    seriesSnapshotState: MutableState<*>,
    seriesConnectionIdState: MutableState<*>,
    collectionsScreenState: MutableState<*>,
    ref: CollectionItemRef,
) {
    openCollectionItem(
        scope,
        parentalAccess,
        context,
        navigationState,
        homeState,
        detailsOriginState,
        epgCoordinator,
        zapSession,
        overlayController,
        playerController,
        playbackPresenter,
        playerJob,
        playbackScreenState,
        playbackModeState,
        playbackJobState,
        overlayState,
        playbackErrorState,
        liveSnapshotState,
        liveJobState,
        playerSourceState,
        zapState,
        resumeState,
        liveCatalogPresenter,
        liveCatalogScreenState,
        liveFocusState,
        liveLoadJobState,
        pendingFullscreenState,
        liveGuidePresenter,
        liveGuideScreenState,
        liveGuideJobState,
        liveGuideFocusState,
        settingsState,
        vodMovieDetailsPresenter,
        vodDetailsRequestIdState,
        vodDetailsScreenState,
        vodDetailsJobState,
        vodSnapshotState,
        vodPlaybackScreenState,
        seriesDetailsPresenter,
        seriesPlaybackPresenter,
        seriesPlaybackScreenState,
        seriesPlaybackJobState,
        seriesPresenter,
        seriesScreenState,
        seriesDetailsScreenState,
        seriesDetailsRequestIdState,
        seriesDetailsJobState,
        seriesSnapshotState,
        seriesConnectionIdState,
        collectionsScreenState,
        collectionsRoute,
        forgeCollections,
        ref,
    )
}

private fun requestFocusIfPending(
    shouldRequest: Boolean,
    focusRequester: FocusRequester,
    pending: MutableState<Boolean>,
): Boolean {
    // Focus is requested only when both the caller's condition and the pending flag hold. The flag
    // is not cleared here; the true result tells the caller that the request was made.
    if (shouldRequest && pending.isFocusRequested) {
        focusRequester.requestFocus()
        return true
    }
    return false
}

private fun ColumnScope.requestFocusSafely(
    focusRequester: FocusRequester,
) {
    // requestFocus throws IllegalStateException when the requester is not attached to a focusable
    // node, for example before the first layout. The failure is swallowed so that a missed focus
    // does not crash the screen.
    runCatching { focusRequester.requestFocus() }
}

private fun navigateToParentalControl(
    navigate: (ForgeParentalControlRoute) -> Unit,
    homeState: HomeState.Ready,
) {
    navigate(
        ForgeParentalControlRoute(
            connectionId = homeState.connectionId,
            connectionName = homeState.connectionName,
            connectionType = homeState.connectionType,
        ),
    )
}

private fun ColumnScope.requestFocusSafelyAfterLoad(
    focusRequester: FocusRequester,
) {
    // Same swallowing as requestFocusSafely. It is used after content loads, when the target node
    // may still be absent.
    runCatching { focusRequester.requestFocus() }
}

private fun onConnectionAddRequested(
    presenter: ConnectionPresenter,
    selectedConnectionId: MutableState<String?>,
    connectionEditing: MutableState<Boolean>,
    screen: MutableState<ConnectionScreen>,
) {
    // Clearing the selection first means no list row stays marked while the add form is shown.
    selectedConnectionId.setSelectedConnectionId(null)
    connectionEditing.setConnectionEditing(true)
    screen.setConnectionScreen(presenter.startAdd())
}

private fun onConnectionAddRequestedAgain(
    presenter: ConnectionPresenter,
    selectedConnectionId: MutableState<String?>,
    connectionEditing: MutableState<Boolean>,
    screen: MutableState<ConnectionScreen>,
) {
    selectedConnectionId.setSelectedConnectionId(null)
    connectionEditing.setConnectionEditing(true)
    screen.setConnectionScreen(presenter.startAdd())
}

private fun onConnectionRowSelected(
    scope: CoroutineScope,
    connectionBusy: MutableState<Boolean>,
    selectedConnectionId: MutableState<String?>,
    connectionEditing: MutableState<Boolean>,
    presenter: ConnectionPresenter,
    screen: MutableState<ConnectionScreen>,
    connectionErrorState: MutableState<String?>,
    activeConnectionState: MutableState<ConnectionSelection?>,
    homeScope: CoroutineScope,
    homeRequestIdState: MutableIntState,
    homeState: MutableState<HomeState?>,
    homePresenter: HomePresenter,
    homeJobState: MutableState<Job?>,
    row: ConnectionRow,
) {
    // The busy flag is set synchronously, before launching. A second press in the same frame is
    // rejected instead of starting a parallel selection.
    if (connectionBusy.isConnectionBusy) return
    selectedConnectionId.setSelectedConnectionId(row.id)
    connectionEditing.setConnectionEditing(false)
    connectionBusy.setConnectionBusy(true)
    scope.launch {
        try {
            presenter.selectConnectionFromList(row)
                .applyConnectionResult(
                    screen = screen,
                    connectionErrorState = connectionErrorState,
                    activeConnectionState = activeConnectionState,
                    homeScope = homeScope,
                    homeRequestIdState = homeRequestIdState,
                    homeState = homeState,
                    homePresenter = homePresenter,
                    homeJobState = homeJobState,
                )
        } finally {
            // The reset sits in finally so that a failure or a cancelled scope cannot leave the
            // connection screen stuck as busy.
            connectionBusy.setConnectionBusy(false)
        }
    }
}

private fun onConnectionRowEdit(
    scope: CoroutineScope,
    selectedConnectionId: MutableState<String?>,
    connectionEditing: MutableState<Boolean>,
    presenter: ConnectionPresenter,
    screen: MutableState<ConnectionScreen>,
    row: ConnectionRow,
) {
    selectedConnectionId.setSelectedConnectionId(row.id)
    connectionEditing.setConnectionEditing(false)
    scope.launch {
        screen.setConnectionScreen(presenter.startEdit(row))
    }
}

private fun onConnectionRowDelete(
    connectionScreen: ConnectionScreen,
    presenter: ConnectionPresenter,
    selectedConnectionId: MutableState<String?>,
    connectionEditing: MutableState<Boolean>,
    connectionFallbackId: MutableState<String?>,
    screen: MutableState<ConnectionScreen>,
    row: ConnectionRow,
) {
    selectedConnectionId.setSelectedConnectionId(row.id)
    connectionEditing.setConnectionEditing(false)
    // The fallback is computed from the list as it is before deletion, so it can name a row other
    // than the removed one. The cast assumes the screen is List; any other state throws
    // ClassCastException.
    connectionFallbackId.setConnectionFallbackId(
        connectionFallbackAfterRemoval(
            (connectionScreen as ConnectionScreen.List).profiles,
            row.id,
        ),
    )
    screen.setConnectionScreen(presenter.requestDelete(row))
}

private fun onConnectionRowRefresh(
    scope: CoroutineScope,
    presenter: ConnectionPresenter,
    screen: MutableState<ConnectionScreen>,
    row: ConnectionRow,
) {
    scope.launch {
        // The refresh replaces the whole screen with the presenter's result once metadata has
        // loaded.
        screen.setConnectionScreen(presenter.refreshMetadata(row))
    }
}

private fun onConnectionsRefresh(
    scope: CoroutineScope,
    presenter: ConnectionPresenter,
    screen: MutableState<ConnectionScreen>,
) {
    scope.launch {
        screen.setConnectionScreen(presenter.refreshAllMetadata())
    }
}

private fun onConnectionFormSubmit(
    scope: CoroutineScope,
    connectionBusy: MutableState<Boolean>,
    presenter: ConnectionPresenter,
    parentalAccess: ParentalCatalogAccess,
    screen: MutableState<ConnectionScreen>,
    connectionErrorState: MutableState<String?>,
    activeConnectionState: MutableState<ConnectionSelection?>,
    homeScope: CoroutineScope,
    homeRequestIdState: MutableIntState,
    homeState: MutableState<HomeState?>,
    homePresenter: HomePresenter,
    homeJobState: MutableState<Job?>,
    form: ConnectionForm,
) {
    // This is the same busy guard as row selection. It prevents a double submit from creating or
    // saving the connection twice.
    if (connectionBusy.isConnectionBusy) return
    connectionBusy.setConnectionBusy(true)
    scope.launch {
        try {
            presenter.submitConnectionForm(form, parentalAccess)
                .applyConnectionResult(
                    screen = screen,
                    connectionErrorState = connectionErrorState,
                    activeConnectionState = activeConnectionState,
                    homeScope = homeScope,
                    homeRequestIdState = homeRequestIdState,
                    homeState = homeState,
                    homePresenter = homePresenter,
                    homeJobState = homeJobState,
                )
        } finally {
            connectionBusy.setConnectionBusy(false)
        }
    }
}

private fun onConnectionFormTest(
    scope: CoroutineScope,
    presenter: ConnectionPresenter,
    screen: MutableState<ConnectionScreen>,
    form: ConnectionForm,
) {
    scope.launch {
        // The test result replaces the screen without setting the busy flag, so a test can overlap
        // a submit.
        screen.setConnectionScreen(presenter.testConnectionForm(form))
    }
}

private fun onConnectionsReload(
    scope: CoroutineScope,
    presenter: ConnectionPresenter,
    screen: MutableState<ConnectionScreen>,
) {
    scope.launch {
        screen.setConnectionScreen(presenter.loadConnections())
    }
}

private fun onConnectionSelectedAfterAdd(
    scope: CoroutineScope,
    connectionBusy: MutableState<Boolean>,
    connectionFallbackId: MutableState<String?>,
    selectedConnectionId: MutableState<String?>,
    presenter: ConnectionPresenter,
    connectionScreen: ConnectionScreen,
    activeConnectionState: MutableState<ConnectionSelection?>,
    homeScope: CoroutineScope,
    homeRequestIdState: MutableIntState,
    homeState: MutableState<HomeState?>,
    homePresenter: HomePresenter,
    homeJobState: MutableState<Job?>,
) {
    if (connectionBusy.isConnectionBusy) return
    // The selection moves to the fallback id before the async step. The id may be null if none was
    // stored.
    selectedConnectionId.setSelectedConnectionId(connectionFallbackId.connectionFallbackId)
    connectionBusy.setConnectionBusy(true)
    scope.launch {
        try {
            // Only the active connection and home state are passed here. The screen and error
            // state are left to applyConnectionResult's own parameters.
            presenter.selectConnectionAfterAdd(connectionScreen)
                .applyConnectionResult(
                    activeConnectionState = activeConnectionState,
                    homeScope = homeScope,
                    homeRequestIdState = homeRequestIdState,
                    homeState = homeState,
                    homePresenter = homePresenter,
                    homeJobState = homeJobState,
                )
        } finally {
            connectionBusy.setConnectionBusy(false)
        }
    }
}
