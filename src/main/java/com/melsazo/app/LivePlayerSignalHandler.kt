/*
 * Adapts live-TV player signals to a two-argument callback by forwarding each attempt and signal,
 * together with a fixed set of presenters, controllers, coroutine handles and Compose state
 * holders, to `onLivePlayerSignal`. All handling logic lives in that function, and this class only
 * carries the context it needs.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlayerSignal
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Implements `(Long, PlayerSignal) -> Unit`, so it can be registered wherever a signal lambda is
 * expected. The `MutableState` fields are shared holders rather than copied values, so each call
 * sees and updates their current contents.
 */
private class LivePlayerSignalHandler(
    private val playbackPresenter: PlaybackPresenter,
    private val playerController: AndroidPlayerController,
    private val zap: LiveZapSession,
    private val scope: CoroutineScope,
    private val overlayAutoHide: OverlayAutoHideController,
    private val zapSubmissionParent: CompletableJob,
    private val zapOpenState: MutableState<Boolean>,
    private val zapNoticeState: MutableState<Int?>,
    private val livePlaybackJobState: MutableState<Job?>,
    private val playerScreenState: MutableState<PlaybackScreen?>,
    private val livePlaybackModeState: MutableState<LiveTvPlaybackMode?>,
    private val catalogPresenter: LiveCatalogPresenter,
    private val liveScreenState: MutableState<LiveCatalogScreen?>,
) : (Long, PlayerSignal) -> Unit {
    /**
     * The attempt and signal pass through unchanged, and all other arguments come from the
     * constructor, so two calls differ only in these two values.
     */
    override fun invoke(attempt: Long, signal: PlayerSignal) {
        onLivePlayerSignal(
            playbackPresenter = playbackPresenter,
            playerController = playerController,
            zap = zap,
            scope = scope,
            overlayAutoHide = overlayAutoHide,
            zapSubmissionParent = zapSubmissionParent,
            zapOpenState = zapOpenState,
            zapNoticeState = zapNoticeState,
            livePlaybackJobState = livePlaybackJobState,
            playerScreenState = playerScreenState,
            livePlaybackModeState = livePlaybackModeState,
            catalogPresenter = catalogPresenter,
            liveScreenState = liveScreenState,
            attempt = attempt,
            signal = signal,
        )
    }
}
