/*
 * Opens playback for a chosen live channel from a loaded catalog, then layers the current EPG rows
 * onto the resulting screen, writing each stage into one Compose state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

private suspend fun openLivePlayback(
    playbackPresenter: PlaybackPresenter,
    loaded: LiveCatalogScreen.Loaded,
    channel: LiveChannelRow,
    epgCoordinator: LiveEpgCoordinator,
    playerScreenState: MutableState<PlaybackScreen>,
) {
    // The activateStream callback lets the presenter publish further screens into this same state,
    // beyond the screen that open returns.
    playerScreenState.value =
        playbackPresenter.open(
            connectionId = loaded.connectionId,
            selectedCategoryId = loaded.selectedCategoryId,
            channels = loaded.channels,
            selectedChannelId = channel.id,
            activateStream = { screen -> playerScreenState.value = screen },
        )
    // Apply the current EPG rows to the newly opened playback screen.
    playerScreenState.value =
        playbackPresenter.applyEpg(epgCoordinator.currentRows())
}
