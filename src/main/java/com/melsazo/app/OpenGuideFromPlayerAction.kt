/*
 * Bundles everything needed to leave the live player for the guide and forwards it unchanged to
 * openGuideFromLivePlayer on each call. The presenters, the controllers and the MutableState
 * holders are captured once, at construction. The holders are passed on as references, not as
 * values. So that function reads and writes the current Compose state, not a copy taken when the
 * action was built.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class OpenGuideFromPlayerAction(
    private val playbackPresenter: PlaybackPresenter,
    private val scope: CoroutineScope,
    private val guideScreen: MutableState<LiveGuideUiState>,
    private val overlayAutoHide: OverlayAutoHideController,
    private val liveReturnFocusChannelId: MutableState<LiveChannelId?>,
    private val livePlaybackMode: MutableState<LiveTvPlaybackMode>,
    private val playerScreen: MutableState<PlaybackScreen>,
    private val playerController: AndroidPlayerController,
    private val livePlaybackJob: MutableState<Job?>,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val guideScrollSnapshot: MutableState<GuideScrollSnapshot>,
    private val guidePresenter: LiveGuidePresenter,
) {
    /**
     * Unlike the channel and favorite actions, this is a plain function with no scope parameter.
     * The scope given at construction is handed on instead, so the call itself does not suspend.
     */
    operator fun invoke() {
        openGuideFromLivePlayer(
            playbackPresenter = playbackPresenter,
            scope = scope,
            guideScreen = guideScreen,
            overlayAutoHide = overlayAutoHide,
            liveReturnFocusChannelId = liveReturnFocusChannelId,
            livePlaybackMode = livePlaybackMode,
            playerScreen = playerScreen,
            playerController = playerController,
            livePlaybackJob = livePlaybackJob,
            liveScreen = liveScreen,
            guideScrollSnapshot = guideScrollSnapshot,
            guidePresenter = guidePresenter,
        )
    }
}
