/*
 * OpenGuideAction packs everything the guide-opening flow needs into one object that can be passed
 * wherever a (LiveCatalogScreen.Loaded) -> Unit is expected. On each call it forwards its stored
 * values, together with the loaded catalog, to openGuide.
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
 * The class has no logic of its own. Every constructor value is kept as given and passed through,
 * so the MutableState holders are the same instances the creator holds, and any writes openGuide
 * makes to them are visible there.
 */
internal class OpenGuideAction(
    private val playbackPresenter: PlaybackPresenter,
    private val scope: CoroutineScope,
    private val guideOpenJob: MutableState<Job?>,
    private val liveReturnFocusChannelId: MutableState<LiveChannelId?>,
    private val zap: LiveZapSession,
    private val overlayAutoHide: OverlayAutoHideController,
    private val playerController: AndroidPlayerController,
    private val zapSubmissionParent: CompletableJob,
    private val zapOpen: MutableState<Boolean>,
    private val zapNotice: MutableState<Int?>,
    private val livePlaybackJob: MutableState<Job?>,
    private val playerScreen: MutableState<PlaybackScreen?>,
    private val livePlaybackMode: MutableState<LiveTvPlaybackMode>,
    private val guideScrollSnapshot: MutableState<GuideScrollSnapshot?>,
    private val guideScreen: MutableState<LiveGuideUiState?>,
    private val guidePresenter: LiveGuidePresenter,
) : (LiveCatalogScreen.Loaded) -> Unit {
    /**
     * Only the loaded catalog changes between calls. Every invocation reuses the same scope, jobs,
     * presenters and state holders.
     */
    override fun invoke(loaded: LiveCatalogScreen.Loaded) {
        // Named arguments stop guideOpenJob and livePlaybackJob, which both have the type
        // MutableState<Job?>, from being swapped silently by a reordering.
        openGuide(
            playbackPresenter = playbackPresenter,
            scope = scope,
            guideOpenJob = guideOpenJob,
            liveReturnFocusChannelId = liveReturnFocusChannelId,
            zap = zap,
            overlayAutoHide = overlayAutoHide,
            playerController = playerController,
            zapSubmissionParent = zapSubmissionParent,
            zapOpen = zapOpen,
            zapNotice = zapNotice,
            livePlaybackJob = livePlaybackJob,
            playerScreen = playerScreen,
            livePlaybackMode = livePlaybackMode,
            guideScrollSnapshot = guideScrollSnapshot,
            guideScreen = guideScreen,
            guidePresenter = guidePresenter,
            loaded = loaded,
        )
    }
}
