/*
 * Decides, on each parental-change signal, whether current live playback and any pending zap may
 * continue. Every emission first bumps the zap authorization epoch, then reads the presenter's
 * source, connection and channel. Playback is kept when the parental check passes, the source is
 * authorized for TV, and any zap request is authorized. In that case only a leftover zap is
 * handled, and the method returns early. Every other outcome hands all the shared state to
 * closeLivePlayback.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class ZapAuthorizationCollector(
    private val playbackPresenter: PlaybackPresenter,
    private val parental: ParentalCatalogAccess,
    private val zap: LiveZapSession,
    private val zapAuthorizationEpoch: MutableIntState,
    private val overlayAutoHide: OverlayAutoHideController,
    private val playerController: AndroidPlayerController,
    private val zapSubmissionParent: CompletableJob,
    private val zapOpen: MutableState<Boolean>,
    private val zapNotice: MutableState<Int?>,
    private val livePlaybackJob: MutableState<Job?>,
    private val playerScreen: MutableState<PlaybackScreen?>,
    private val livePlaybackMode: MutableState<LiveTvPlaybackMode?>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        zapAuthorizationEpoch.intValue += 1
        val source = playbackPresenter.sourceForPlayer()
        val connectionId = playbackPresenter.currentConnectionId()
        val channelId = playbackPresenter.currentChannelId()
        // A missing connection or channel skips the parental check and counts as allowed; for
        // example, a null channelId yields true without calling canPresent.
        val parentalAllowed = connectionId == null ||
            channelId == null ||
            parental.canPresent(connectionId, ParentalContentRef(CategoryCatalog.Live, channelId))
        if (parentalAllowed && (source == null || source.authorizedForTv())) {
            val request = zap.request
            if (request == null || request.isAuthorized()) {
                // No request while the state still records a requested one marks a leftover zap,
                // which is handed to cancelZap.
                if (zap.request == null && zap.state?.requested != null) {
                    cancelZap(
                        zapSubmissionParent,
                        zap,
                        zapOpen,
                        zapNotice,
                    )
                }
                return
            }
        }

        // Reached when the channel is blocked, the source is not authorized for TV, or a zap
        // request fails isAuthorized.
        closeLivePlayback(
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
