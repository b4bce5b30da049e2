/*
 * Re-checks live playback authorization each time the parental catalog signals a change, by
 * collecting its changes flow with a ZapAuthorizationCollector built from the passed state
 * holders. The collector writes to those same holders, so its updates appear directly in the
 * caller's Compose state. The call returns only when the flow completes or the coroutine is
 * cancelled.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

internal suspend fun parentalChangesWatcher(
    parental: ParentalCatalogAccess,
    playbackPresenter: PlaybackPresenter,
    zap: LiveZapSession,
    zapAuthorizationEpoch: MutableIntState,
    overlayAutoHide: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    zapSubmissionParent: CompletableJob,
    zapOpen: MutableState<Boolean>,
    zapNotice: MutableState<Int?>,
    livePlaybackJob: MutableState<Job?>,
    playerScreen: MutableState<PlaybackScreen?>,
    livePlaybackMode: MutableState<LiveTvPlaybackMode?>,
) {
    // Emissions carry no data; the collector reads the current channel and zap state itself on
    // every signal.
    parental.changes.collect(
        ZapAuthorizationCollector(
            playbackPresenter,
            parental,
            zap,
            zapAuthorizationEpoch,
            overlayAutoHide,
            playerController,
            zapSubmissionParent,
            zapOpen,
            zapNotice,
            livePlaybackJob,
            playerScreen,
            livePlaybackMode,
        ),
    )
}
