/*
 * Click and focus handlers that mostly launch a coroutine on the given scope, await a presenter
 * call and write its result into Compose state through extension setters. Live preview tags each
 * request with an incrementing id and applies only the newest result. Selecting a connection after
 * adding one is guarded by a busy flag that is set before launching and cleared in a finally
 * block. The collection click handler only forwards its state holders to openCollectionItem. The
 * focus helpers either gate requestFocus on a pending flag or swallow its exceptions.
 */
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
private fun liveCatalogStart(
    scope: CoroutineScope,
    presenter: LiveCatalogPresenter,
    liveCatalogScreenState: MutableState<LiveCatalogScreen>,
    liveJobState: MutableState<Job?>,
    pendingFullscreenState: MutableState<Boolean>,
    jobState: MutableState<Job?>,
) {
    // The launched load coroutine is stored through setLoadJob on jobState. What happens to a job
    // stored there earlier depends on that setter.
    jobState.setLoadJob(
        scope.launch {
            // The screen is stored whatever variant presenter.load returns, so error or empty
            // screens reach the UI too.
            val screen = presenter.load()
            liveCatalogScreenState.setLiveCatalogScreen(screen)
            // For any result other than Loaded, the current live job is cancelled and the pending
            // fullscreen flag is cleared, so a fullscreen request made before the load has no
            // catalog to act on later.
            if (screen !is LiveCatalogScreen.Loaded) {
                liveJobState.getLiveJob()?.cancel()
                pendingFullscreenState.setPendingLiveFullscreen(false)
            }
        },
    )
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
    // Previews need a Loaded catalog. For any other screen the handler returns without launching
    // anything.
    val loaded = screen.liveCatalogScreen as? LiveCatalogScreen.Loaded ?: return
    scope.launch {
        // The id is bumped inside the coroutine before the suspending openChannel call. Two quick
        // previews store ids 1 and 2. If the first call finishes last, its requestId 1 no longer
        // equals the stored 2, and its result is dropped.
        val requestId = previewRequest.previewRequestId + 1
        previewRequest.setPreviewRequestId(requestId)
        val updated = presenter.openChannel(loaded, channel)
        // Only the latest request updates the catalog screen and starts playback, so an older
        // channel cannot replace a newer one after a slow openChannel call.
        if (requestId == previewRequest.previewRequestId) {
            screen.setLiveCatalogScreen(updated)
            // play(channel) runs only on this path, so a superseded preview never reaches the
            // playback presenter.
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
    // As with previews, only a Loaded catalog is handled. No request id is checked here, so the
    // info screen is applied whenever channelInfo returns.
    val loaded = screen.liveCatalogScreen as? LiveCatalogScreen.Loaded ?: return
    scope.launch {
        screen.setLiveCatalogScreen(presenter.channelInfo(loaded, channel))
    }
}

/**
 * A pure pass-through. collectionsRoute and forgeCollections come first here but go near the end
 * of the openCollectionItem call, so the argument order must follow that function's parameter
 * list, not this one's.
 */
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

/**
 * Returns true only when the caller asks for focus and pending.isFocusRequested is set. The flag
 * is never reset here, so the caller must clear it or later calls will request focus again.
 */
private fun requestFocusIfPending(
    shouldRequest: Boolean,
    focusRequester: FocusRequester,
    pending: MutableState<Boolean>,
): Boolean {
    if (shouldRequest && pending.isFocusRequested) {
        focusRequester.requestFocus()
        return true
    }
    return false
}

/**
 * runCatching discards any exception from requestFocus, such as the IllegalStateException Compose
 * throws when the requester is not attached to a node. The ColumnScope receiver only limits where
 * this can be called.
 */
private fun ColumnScope.requestFocusSafely(
    focusRequester: FocusRequester,
) {
    runCatching { focusRequester.requestFocus() }
}

/**
 * Same body as requestFocusSafely. It is a separate name so call sites can mark focus requested
 * after content has loaded.
 */
private fun ColumnScope.requestFocusSafelyAfterLoad(
    focusRequester: FocusRequester,
) {
    runCatching { focusRequester.requestFocus() }
}

private fun onConnectionRowRefresh(
    scope: CoroutineScope,
    presenter: ConnectionPresenter,
    screen: MutableState<ConnectionScreen>,
    row: ConnectionRow,
) {
    // Refreshes one row's metadata and replaces the whole connection screen with the presenter's
    // result. There is no busy guard, so overlapping refreshes are applied in the order they
    // complete.
    scope.launch {
        screen.setConnectionScreen(presenter.refreshMetadata(row))
    }
}

private fun onConnectionsRefresh(
    scope: CoroutineScope,
    presenter: ConnectionPresenter,
    screen: MutableState<ConnectionScreen>,
) {
    // Refreshes all connections. As with single-row refresh, the returned screen overwrites
    // whatever screen is current when it completes.
    scope.launch {
        screen.setConnectionScreen(presenter.refreshAllMetadata())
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
    // Re-entry guard. The flag is checked and set synchronously before the coroutine starts, so a
    // second click during selection returns here without launching again.
    if (connectionBusy.isConnectionBusy) return
    // The fallback id, which may be null, becomes the selected id right away, before the
    // asynchronous selection finishes.
    selectedConnectionId.setSelectedConnectionId(connectionFallbackId.connectionFallbackId)
    connectionBusy.setConnectionBusy(true)
    scope.launch {
        try {
            // Selection uses the connectionScreen captured at click time. applyConnectionResult
            // then updates the active connection and the home state holders, using homeScope and
            // the home request id and job states.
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
            // Runs even if selection throws or the coroutine is cancelled. Without it, the busy
            // flag would stay true and every later selection would return early at the guard.
            connectionBusy.setConnectionBusy(false)
        }
    }
}
