/*
 * Handles a click on a live channel by forwarding the channel id to the playChannelFromGuide
 * extension on the live catalog screen state. The call also receives the scope, the playback job
 * and mode holders, the playback presenter, the EPG coordinator and the player screen. The class
 * holds no logic of its own and can be passed as a (LiveChannelId) -> Unit callback.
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

internal class LiveChannelClickHandler(
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val scope: CoroutineScope,
    private val livePlaybackJob: MutableState<Job?>,
    private val livePlaybackMode: MutableState<LiveTvPlaybackMode?>,
    private val playbackPresenter: PlaybackPresenter,
    private val epgCoordinator: LiveEpgCoordinator,
    private val playerScreen: MutableState<PlaybackScreen>,
) : (LiveChannelId) -> Unit {
    override fun invoke(channelId: LiveChannelId) {
        liveScreen.playChannelFromGuide(
            scope,
            livePlaybackJob,
            livePlaybackMode,
            playbackPresenter,
            epgCoordinator,
            playerScreen,
            channelId,
        )
    }
}
