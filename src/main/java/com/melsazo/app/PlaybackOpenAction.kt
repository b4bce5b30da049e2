/*
 * Starts playback of a chosen live channel and then overlays guide data on the player screen. The
 * catalog screen and channel are fixed when the action is built, so playback uses that channel
 * list even if the live screen changes later.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

internal class PlaybackOpenAction(
    private val playbackPresenter: PlaybackPresenter,
    private val loaded: LiveCatalogScreen.Loaded,
    private val channel: LiveChannelRow,
    private val epgCoordinator: LiveEpgCoordinator,
    private val playerScreen: MutableState<PlaybackScreen>,
) {
    suspend operator fun invoke() {
        val opening =
            playbackPresenter.open(
                connectionId = loaded.connectionId,
                selectedCategoryId = loaded.selectedCategoryId,
                channels = loaded.channels,
                channelId = channel.id,
                onStateChanged = { playerScreen.value = it },
            )
        playerScreen.value = opening
        // Runs only after open has returned, replacing the opening state with one that includes
        // the coordinator's current EPG rows.
        playerScreen.value = playbackPresenter.applyEpg(epgCoordinator.currentRows())
    }
}
