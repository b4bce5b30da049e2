/*
 * Starts playback of a chosen live channel from a loaded catalog screen by launching it in a
 * coroutine. Each selection cancels the job stored in the shared job state, switches the playback
 * mode to fullscreen from the guide, and then stores the new launch in that same state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private class LiveChannelSelectAction(
    private val liveScreenState: MutableState<LiveCatalogScreen>,
    private val scope: CoroutineScope,
    private val livePlaybackJobState: MutableState<Job?>,
    private val livePlaybackModeState: MutableState<LiveTvPlaybackMode>,
    private val playbackPresenter: PlaybackPresenter,
    private val epgCoordinator: LiveEpgCoordinator,
    private val playerScreenState: MutableState<PlaybackScreen>,
) : (LiveChannelId) -> Unit {
    override fun invoke(channelId: LiveChannelId) {
        // Any screen state other than Loaded ignores the selection and leaves the current playback
        // job and mode as they are.
        val loaded = liveScreenState.value as? LiveCatalogScreen.Loaded ?: return
        // Cancel before launching so the previous channel's coroutine is asked to stop before its
        // replacement starts writing to the player state.
        livePlaybackJobState.value?.cancel()
        livePlaybackModeState.value = LiveTvPlaybackMode.FullscreenFromGuide
        // The loaded screen captured above is passed in, so later catalog updates do not change
        // what this launch plays from.
        livePlaybackJobState.value = scope.launch {
            startLiveChannelPlayback(
                playbackPresenter = playbackPresenter,
                loaded = loaded,
                channelId = channelId.value,
                epgCoordinator = epgCoordinator,
                playerScreenState = playerScreenState,
            )
        }
    }
}
