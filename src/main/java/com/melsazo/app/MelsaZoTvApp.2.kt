package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlayerSignal
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.playback.zapping.ZapOutcome
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun setZapOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun currentZapNotice(state: MutableState<Int?>): Int? = state.value
private fun currentZapNoticeGeneration(state: MutableIntState): Int = state.intValue

/**
 * Clears the zap UI, cancels pending submissions and invalidates the session, but leaves the
 * player and the live playback job running.
 */
private fun cancelZap(
    zapJobs: CompletableJob,
    liveZapSession: LiveZapSession,
    zapOpen: MutableState<Boolean>,
    zapNotice: MutableState<Int?>,
) {
    setZapOpen(zapOpen, false)
    setZapNotice(zapNotice, null)
    // Only the children are cancelled, so zapJobs stays active; cancelling the job itself would
    // make every later launch into it start already cancelled.
    zapJobs.children.forEach { it.cancel() }
    liveZapSession.invalidate()
}

private fun closeLivePlayback(
    liveZapSession: LiveZapSession,
    overlayAutoHide: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    playbackPresenter: PlaybackPresenter,
    zapJobs: CompletableJob,
    zapOpen: MutableState<Boolean>,
    zapNotice: MutableState<Int?>,
    livePlaybackJob: MutableState<Job?>,
    playerScreen: MutableState<PlaybackScreen?>,
    livePlaybackMode: MutableState<LiveTvPlaybackMode>,
) {
    // Zap work is cancelled before the player is released, so a pending submission cannot start
    // playback on a released player.
    cancelZap(zapJobs, liveZapSession, zapOpen, zapNotice)
    liveZapSession.stopped()
    currentLivePlaybackJob(livePlaybackJob)?.cancel()
    setLivePlaybackJob(livePlaybackJob, null)
    overlayAutoHide.cancel()
    playerController.release()
    playbackPresenter.close()
    setPlayerScreen(playerScreen, null)
    setLivePlaybackMode(livePlaybackMode, LiveTvPlaybackMode.None)
}

private fun returnFromLiveFullscreen(
    playbackPresenter: PlaybackPresenter,
    overlayAutoHide: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    liveZapSession: LiveZapSession,
    liveChannelId: MutableState<LiveChannelId?>,
    livePlaybackMode: MutableState<LiveTvPlaybackMode>,
    playerScreen: MutableState<PlaybackScreen?>,
    zapJobs: CompletableJob,
    zapOpen: MutableState<Boolean>,
    zapNotice: MutableState<Int?>,
    livePlaybackJob: MutableState<Job?>,
) {
    // The presenter's channel is copied out first because closeLivePlayback below closes the
    // presenter.
    setCurrentChannelId(liveChannelId, playbackPresenter.currentChannelId())
    overlayAutoHide.cancel()
    val nextMode = currentLivePlaybackMode(livePlaybackMode).returnFromFullscreen()
    // The preview keeps playing only when nothing is pending: no recovery and no zap in flight.
    val canKeepPreview = nextMode == LiveTvPlaybackMode.Preview &&
        currentPlayerScreen(playerScreen) != null &&
        !playerController.hasPendingRecovery() &&
        liveZapSession.request == null &&
        liveZapSession.state?.requested == null
    if (canKeepPreview) {
        // The player keeps running here; only zap state is cleared.
        cancelZap(zapJobs, liveZapSession, zapOpen, zapNotice)
        setLivePlaybackMode(livePlaybackMode, nextMode)
    } else {
        closeLivePlayback(
            liveZapSession = liveZapSession,
            overlayAutoHide = overlayAutoHide,
            playerController = playerController,
            playbackPresenter = playbackPresenter,
            zapJobs = zapJobs,
            zapOpen = zapOpen,
            zapNotice = zapNotice,
            livePlaybackJob = livePlaybackJob,
            playerScreen = playerScreen,
            livePlaybackMode = livePlaybackMode,
        )
    }
}
private fun currentNumericZapGeneration(state: MutableIntState): Int = state.intValue

private fun submitZap(
    playbackPresenter: PlaybackPresenter,
    liveZapSession: LiveZapSession,
    coroutineScope: CoroutineScope,
    zapJobs: CompletableJob,
    livePlaybackMode: MutableState<LiveTvPlaybackMode>,
    overlayAutoHide: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    zapOpen: MutableState<Boolean>,
    zapNotice: MutableState<Int?>,
    livePlaybackJob: MutableState<Job?>,
    liveScreen: MutableState<LiveCatalogScreen>,
    playerScreen: MutableState<PlaybackScreen?>,
    numericZapGeneration: MutableIntState,
    command: ZapCommand,
) {
    // No connection means nothing to zap on.
    val startedConnection = playbackPresenter.currentConnectionId() ?: return
    // Zaps are accepted only in fullscreen and only when the session belongs to the current
    // connection.
    if (!currentLivePlaybackMode(livePlaybackMode).isFullscreen() ||
        liveZapSession.state?.connectionId != startedConnection
    ) return
    // Started undispatched as a child of zapJobs, so submit begins at once and cancelZap can
    // cancel it while it is suspended.
    coroutineScope.launch(zapJobs, CoroutineStart.UNDISPATCHED) {
        val outcome = liveZapSession.submit(command)
        // Ignore outcomes that arrive after leaving fullscreen or switching connection.
        if (!currentLivePlaybackMode(livePlaybackMode).isFullscreen() ||
            playbackPresenter.currentConnectionId() != startedConnection
        ) return@launch
        when (outcome) {
            is ZapOutcome.Granted -> {
                val request = outcome.request
                // A grant for a channel with no row, or one that is not authorized, is dropped
                // without touching playback.
                val row = liveZapSession.rows[request.channelId] ?: return@launch
                if (!request.isAuthorized) return@launch
                setZapOpen(zapOpen, false)
                setZapNotice(zapNotice, null)
                // The old playback job is cancelled before the player stops, so it cannot act on
                // the player after this point.
                currentLivePlaybackJob(livePlaybackJob)?.cancel()
                overlayAutoHide.cancel()
                playerController.stop()
                liveZapSession.stopped()
                setLivePlaybackJob(
                    livePlaybackJob,
                    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                        playGrantedZap(
                            session = liveZapSession,
                            playbackPresenter = playbackPresenter,
                            request = request,
                            row = row,
                            connectionId = startedConnection,
                            liveScreen = liveScreen,
                            playerScreen = playerScreen,
                            overlayAutoHide = overlayAutoHide,
                            playerController = playerController,
                            zapJobs = zapJobs,
                            zapOpen = zapOpen,
                            zapNotice = zapNotice,
                            livePlaybackJob = livePlaybackJob,
                            livePlaybackMode = livePlaybackMode,
                        )
                    },
                )
            }
            ZapOutcome.Unchanged -> setZapOpen(zapOpen, false)
            // A newer command has replaced this one, which handles the UI.
            ZapOutcome.Superseded -> Unit
            else -> {
                // An unauthorized request with nothing pending stops playback and shows the
                // failure state for the active attempt.
                val request = liveZapSession.request
                if (request?.isAuthorized == false &&
                    liveZapSession.state?.requested == null
                ) {
                    currentLivePlaybackJob(livePlaybackJob)?.cancel()
                    playerController.stop()
                    liveZapSession.invalidate()
                    liveZapSession.stopped()
                    setPlayerScreen(playerScreen, playbackPresenter.playerState(playbackPresenter.activeAttempt(), PlayerSignal.Failure))
                }
                // Only AmbiguousNumber has its own message; every other outcome in this branch
                // shows the generic one.
                val message = if (outcome == ZapOutcome.AmbiguousNumber) {
                    R.string.zap_number_ambiguous
                } else {
                    R.string.zap_unavailable
                }
                setZapNotice(zapNotice, message)
                // The generation rises on every notice, so showing the same message twice still
                // counts as a change.
                val generation = currentZapNoticeGeneration(numericZapGeneration)
                setZapNoticeGeneration(numericZapGeneration, generation + 1)
            }
        }
    }
}

private fun onLivePlayerSignal(
    playbackPresenter: PlaybackPresenter,
    playerController: AndroidPlayerController,
    liveZapSession: LiveZapSession,
    coroutineScope: CoroutineScope,
    overlayAutoHide: OverlayAutoHideController,
    zapJobs: CompletableJob,
    zapOpen: MutableState<Boolean>,
    zapNotice: MutableState<Int?>,
    livePlaybackJob: MutableState<Job?>,
    playerScreen: MutableState<PlaybackScreen?>,
    livePlaybackMode: MutableState<LiveTvPlaybackMode>,
    liveCatalogPresenter: LiveCatalogPresenter,
    liveScreen: MutableState<LiveCatalogScreen>,
    attempt: Long,
    signal: PlayerSignal,
) {
    // Signals from an earlier attempt are stale and dropped.
    if (attempt != playbackPresenter.activeAttempt()) return
    val source = playbackPresenter.sourceForPlayer()
    // A source no longer authorized for TV ends live playback altogether instead of updating
    // state.
    if (source != null && !source.authorizedForTv()) {
        closeLivePlayback(
            liveZapSession = liveZapSession,
            overlayAutoHide = overlayAutoHide,
            playerController = playerController,
            playbackPresenter = playbackPresenter,
            zapJobs = zapJobs,
            zapOpen = zapOpen,
            zapNotice = zapNotice,
            livePlaybackJob = livePlaybackJob,
            playerScreen = playerScreen,
            livePlaybackMode = livePlaybackMode,
        )
        return
    }
    val failedConnection = playbackPresenter.currentConnectionId()
    // The session hears about the signal only when both the connection and the channel are known.
    if (failedConnection != null) {
        val failedChannel = playbackPresenter.currentChannelId()
        if (failedChannel != null) {
            liveZapSession.signal(failedConnection, failedChannel, attempt, signal)
        }
    }
    // With no recovery shown for this failure, playback is stopped.
    if (signal == PlayerSignal.Failure && !playerController.presentsRecovery(source, attempt)) {
        liveZapSession.stopped()
        playerController.stop()
    }
    // While zapping, a recovery rebuffer should not bring the overlay back.
    val hideOverlay = signal == PlayerSignal.Buffering && isZapOpen(zapOpen) &&
        playerController.hasPendingRecovery()
    // The overlay is hidden after the state is set, so this second write wins.
    setPlayerScreen(playerScreen, playbackPresenter.playerState(attempt, signal))
    if (hideOverlay) {
        setPlayerScreen(playerScreen, playbackPresenter.hideOverlay())
    }
    if (signal == PlayerSignal.Playing) {
        coroutineScope.launch {
            // The attempt is captured here; preferences are refreshed only when
            // recordPlaybackStarted returns true.
            val startedAttempt = attempt
            if (playbackPresenter.recordPlaybackStarted(startedAttempt)) {
                setLiveScreen(liveScreen, liveCatalogPresenter.refreshPreferences())
            }
        }
    }
}
private fun currentParentalAction(state: MutableState<TvParentalCategoryAction?>): TvParentalCategoryAction? = state.value
private fun currentIntValue(state: MutableIntState): Int = state.intValue
private fun currentMovies(state: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>): ForgeRetainedContent<MoviesScreen.Loaded>? = state.value
private fun currentSeries(state: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>): ForgeRetainedContent<SeriesScreen.Loaded>? = state.value
