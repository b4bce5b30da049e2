package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Opens and closes the live TV guide and starts playing a channel chosen from the guide.
//
// Used here, declared elsewhere in this file:
//   fun readGuideJob(state: MutableState<Job>): Job?
//   fun readEpgSearchJob(state: MutableState<Job>): Job?
//   fun readPlaybackJob(state: MutableState<Job>): Job?
//   fun readCatalogScreen(state: MutableState<LiveCatalogScreen>): LiveCatalogScreen
//   fun setChannelId(state: MutableState<LiveChannelId>, channelId: String)
//   fun setGuideJob(state: MutableState<Job>, job: Job?)
//   fun setEpgSearchJob(state: MutableState<Job>, job: Job?)
//   fun setPlaybackJob(state: MutableState<Job>, job: Job?)
//   fun setEpgSearchOpen(state: MutableState<Boolean>, open: Boolean)
//   fun setGuideUiState(state: MutableState<LiveGuideUiState>, uiState: LiveGuideUiState?)
//   fun setGuideScrollSnapshot(state: MutableState<GuideScrollSnapshot>, snapshot: GuideScrollSnapshot?)
//   fun setPlaybackMode(state: MutableState<LiveTvPlaybackMode>, mode: LiveTvPlaybackMode)
//   fun setPlaybackScreen(state: MutableState<PlaybackScreen>, screen: PlaybackScreen)
//   closeLivePlayback

internal fun openGuide(
    presenter: PlaybackPresenter,
    sceneScope: CoroutineScope,
    guideJob: MutableState<Job?>,
    zapChannelId: MutableState<LiveChannelId?>,
    zapSession: LiveZapSession,
    chromeController: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    strongPlaybackSession: CompletableJob,
    hideStrongPlaybackReference: MutableState<Boolean>,
    strongPlaybackChannelId: MutableState<Int>,
    playbackJob: MutableState<Job?>,
    playerScreen: MutableState<PlaybackScreen>,
    playbackMode: MutableState<LiveTvPlaybackMode>,
    guideSnapshotStore: MutableState<GuideScrollSnapshot?>,
    guideUiState: MutableState<LiveGuideUiState?>,
    guidePresenter: LiveGuidePresenter,
    contentState: LiveCatalogScreen.Loaded,
) {
    // Only a running guide load blocks a reopen; a finished or cancelled job lets the guide open
    // again.
    if (readGuideJob(guideJob)?.isActive == true) return
    // The current channel is saved before closeLivePlayback runs, while the presenter can still
    // report it.
    presenter.currentChannelId()?.let { setChannelId(zapChannelId, it) }
    closeLivePlayback(
        zapSession = zapSession,
        chromeController = chromeController,
        playerController = playerController,
        playbackPresenter = presenter,
        strongPlaybackSession = strongPlaybackSession,
        hideStrongPlaybackReference = hideStrongPlaybackReference,
        strongPlaybackChannelId = strongPlaybackChannelId,
        playbackJob = playbackJob,
        playerScreen = playerScreen,
        playbackMode = playbackMode,
    )
    setGuideScrollSnapshot(guideSnapshotStore, null)
    // The guide shows Idle with no saved scroll position until the new load finishes.
    setGuideUiState(guideUiState, LiveGuideUiState.Idle)
    setGuideJob(guideJob, sceneScope.launch {
        val state = guidePresenter.open(
            connectionId = contentState.connectionId,
            categoryId = contentState.selectedCategoryId,
        )
        setGuideUiState(guideUiState, state)
    })
}

internal fun closeEpgSearch(
    epgSearchJob: MutableState<Job?>,
    epgSearchOpen: MutableState<Boolean>,
) {
    readEpgSearchJob(epgSearchJob)?.cancel()
    // Clearing the reference lets a later search start fresh.
    setEpgSearchJob(epgSearchJob, null)
    setEpgSearchOpen(epgSearchOpen, false)
}

internal fun closeGuide(
    guidePresenter: LiveGuidePresenter,
    epgSearchJob: MutableState<Job?>,
    epgSearchOpen: MutableState<Boolean>,
    guideJob: MutableState<Job?>,
    guideUiState: MutableState<LiveGuideUiState?>,
) {
    // The EPG search is closed before the guide job, so closing the guide also ends any search
    // tied to it.
    closeEpgSearch(epgSearchJob, epgSearchOpen)
    readGuideJob(guideJob)?.cancel()
    guidePresenter.cancel()
    // A null state means the guide is closed, unlike Idle, which means it is open and loading.
    setGuideUiState(guideUiState, null)
}

internal fun playChannelFromGuide(
    catalogScreen: MutableState<LiveCatalogScreen>,
    sceneScope: CoroutineScope,
    playbackJob: MutableState<Job?>,
    playbackMode: MutableState<LiveTvPlaybackMode>,
    playbackPresenter: PlaybackPresenter,
    epgCoordinator: LiveEpgCoordinator,
    playerScreen: MutableState<PlaybackScreen>,
    channelId: String,
) {
    // Does nothing unless the catalog is loaded, and then the playback mode and job stay as they
    // were.
    val screen = readCatalogScreen(catalogScreen) as? LiveCatalogScreen.Loaded ?: return
    // The previous playback job is cancelled so an older open cannot write its screen over this
    // one.
    readPlaybackJob(playbackJob)?.cancel()
    setPlaybackMode(playbackMode, LiveTvPlaybackMode.FullscreenFromGuide)
    setPlaybackJob(playbackJob, sceneScope.launch {
        val state = playbackPresenter.open(
            connectionId = screen.connectionId,
            categoryId = screen.selectedCategoryId,
            channels = screen.channels,
            selectedChannelId = channelId,
            onState = { setPlaybackScreen(playerScreen, it) },
        )
        setPlaybackScreen(playerScreen, state)
        // EPG rows are applied after the final state is set, so the last screen includes them.
        setPlaybackScreen(playerScreen, playbackPresenter.applyEpg(epgCoordinator.currentRows()))
    })
}
