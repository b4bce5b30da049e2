/*
 * Bundles the live-player, zapping and guide state into one no-argument callback, so a caller can
 * open the guide from the live player without carrying every reference itself. Calling it forwards
 * each captured value to openGuideFromLivePlayer, which does the work. The mutable states and jobs
 * are passed as the same objects, so that function's writes are seen by everything else holding
 * them.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The MutableState fields are stored rather than read at construction, so each call acts on the
 * values current when it runs, not when the callback was built.
 */
private class OpenGuideFromLivePlayerAction(
    private val guideScreen: MutableState<LiveGuideUiState>,
    private val playbackPresenter: PlaybackPresenter,
    private val overlayAutoHide: OverlayAutoHideController,
    private val playerController: AndroidPlayerController,
    private val zap: LiveZapSession,
    private val liveReturnFocusChannelId: MutableState<LiveChannelId?>,
    private val livePlaybackMode: MutableState<LiveTvPlaybackMode>,
    private val playerScreen: MutableState<PlaybackScreen>,
    private val zapSubmissionParent: CompletableJob,
    private val zapOpen: MutableState<Boolean>,
    private val zapNotice: MutableState<Int?>,
    private val livePlaybackJob: MutableState<Job?>,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val scope: CoroutineScope,
    private val guideOpenJob: MutableState<Job?>,
    private val guideScrollSnapshot: MutableState<GuideScrollSnapshot?>,
    private val guidePresenter: LiveGuidePresenter,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, and livePlaybackJob and guideOpenJob have the same type here,
        // so only their order keeps them apart.
        openGuideFromLivePlayer(
            guideScreen,
            playbackPresenter,
            overlayAutoHide,
            playerController,
            zap,
            liveReturnFocusChannelId,
            livePlaybackMode,
            playerScreen,
            zapSubmissionParent,
            zapOpen,
            zapNotice,
            livePlaybackJob,
            liveScreen,
            scope,
            guideOpenJob,
            guideScrollSnapshot,
            guidePresenter,
        )
    }
}
