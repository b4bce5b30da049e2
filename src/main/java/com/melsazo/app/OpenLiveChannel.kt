/*
 * Opens playback for one channel of a loaded live catalog, then adds the current EPG rows to the
 * result and publishes each step into playerScreen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

internal suspend fun openLiveChannel(
    playbackPresenter: PlaybackPresenter,
    loaded: LiveCatalogScreen.Loaded,
    channelId: LiveChannelId,
    epgCoordinator: LiveEpgCoordinator,
    playerScreen: MutableState<PlaybackScreen?>,
) {
    playerScreen.value = playbackPresenter.open(
        loaded.connectionId,
        loaded.selectedCategoryId,
        loaded.channels,
        channelId,
        { playerScreen.value = it },
    )
    // Replaces the screen set by open with one that carries the coordinator's current EPG rows.
    playerScreen.value = playbackPresenter.applyEpg(epgCoordinator.currentRows())
}
