/*
 * Starts EPG loading for a loaded live catalog and routes the coordinator's results into Compose
 * state: snapshots go to epgSnapshot, and per-channel EPG data is applied to both the catalog
 * screen and the player screen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

private class OpenLiveSectionCoroutine(
    val epgCoordinator: LiveEpgCoordinator,
    val next: LiveCatalogScreen,
    val catalogPresenter: LiveCatalogPresenter,
    val epgSnapshot: MutableState<LiveEpgSnapshot>,
    val playbackPresenter: PlaybackPresenter,
    val liveScreen: MutableState<LiveCatalogScreen>,
    val playerScreen: MutableState<PlaybackScreen>,
) {
    /**
     * next must be LiveCatalogScreen.Loaded, or the cast throws ClassCastException before start is
     * reached. Only the channels shown in next are passed as visible ids, while the full channel
     * list comes from the presenter.
     */
    suspend fun run() {
        epgCoordinator.start(
            connectionId = (next as LiveCatalogScreen.Loaded).connectionId,
            channels = catalogPresenter.liveChannels(),
            visibleChannelIds = (next as LiveCatalogScreen.Loaded).channels.map { it.id },
            onSnapshot = { epgSnapshot.value = it },
            onEpg = { epgDataByChannelId ->
                liveScreen.value = catalogPresenter.applyEpg(epgDataByChannelId)
                playerScreen.value = playbackPresenter.applyEpg(epgDataByChannelId)
            },
        )
    }
}
