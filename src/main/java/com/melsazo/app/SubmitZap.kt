/*
 * Opens a zap request on the playback presenter and reacts to the outcome. The category comes from
 * the zap state's scope when that scope is a Category, otherwise from the Loaded live catalog.
 * With neither, the call returns without opening anything. A failure screen is reported to the zap
 * session as a failure signal. A missing screen closes live playback, but only while the zap still
 * holds this exact request.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.playback.zapping.ZapRequest
import com.melsazo.app.shared.playback.zapping.ZapScope
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlayerSignal

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

/**
 * The close branch compares requests by identity. If the zap session holds a different request
 * object, even an equal one, closing is skipped.
 */
private suspend fun submitZap(
    zap: LiveZapSession,
    playbackPresenter: PlaybackPresenter,
    request: ZapRequest,
    row: LiveChannelRow,
    id: String,
    liveScreen: MutableState<LiveCatalogScreen>,
    playerScreen: MutableState<PlaybackScreen?>,
    overlayAutoHide: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    zapSubmissionParent: CompletableJob,
    zapOpen: MutableState<Boolean>,
    zapNotice: MutableState<Int?>,
    livePlaybackJob: MutableState<Job?>,
    livePlaybackMode: MutableState<LiveTvPlaybackMode>,
) {
    // Example: a zap scoped to category X uses X even when the catalog shows Y. A null state or a
    // non-Category scope falls back to the catalog's selected category.
    val categoryId = when (val scope = zap.state?.scope) {
        is ZapScope.Category -> scope.id
        else -> when (val s = liveScreen.value) {
            is LiveCatalogScreen.Loaded -> s.selectedCategoryId
            else -> return
        }
    }

    // Binds the zap to the active attempt as soon as the player screen opens.
    val screen = playbackPresenter.openZap(request, categoryId, row) { attempt ->
        zap.bind(request, playbackPresenter.activeAttempt())
        // This runs after binding, so the zap is tied to the presenter's active attempt before the
        // player screen changes.
        playerScreen.value = attempt
    }
    when {
        // Reports the failure against the attempt carried by the returned screen, along with id
        // and the row's id. Any other non-null screen matches no branch and needs no action here.
        screen is PlaybackScreen.Failure -> zap.signal(
            id,
            row.id,
            screen.attempt,
            PlayerSignal.Failure,
        )
        // No screen opened while this request is still current: close live playback.
        screen == null && zap.request === request -> closeLivePlayback(
            zap,
            overlayAutoHide,
            playerController,
            playbackPresenter,
            zapSubmissionParent,
            zapOpen,
            zapNotice,
            livePlaybackJob,
            playerScreen,
            livePlaybackMode,
        )
    }
}
