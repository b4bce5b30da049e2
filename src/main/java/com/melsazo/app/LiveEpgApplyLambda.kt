/*
 * Applies a batch of EPG rows to both live screens. The catalog presenter gets the incoming rows,
 * while the playback presenter gets the coordinator's current rows. Each presenter returns a new
 * screen, which is written into the Compose state behind it so the UI recomposes.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

internal class LiveEpgApplyLambda(
    private val catalogPresenter: LiveCatalogPresenter,
    private val playbackPresenter: PlaybackPresenter,
    private val epgCoordinator: LiveEpgCoordinator,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val playerScreen: MutableState<PlaybackScreen?>,
) : suspend (Map<LiveChannelId, LiveEpgChannelUi>) -> Unit {
    override suspend fun invoke(rows: Map<LiveChannelId, LiveEpgChannelUi>) {
        liveScreen.value = catalogPresenter.applyEpg(rows)
        // This uses the coordinator's currentRows() rather than the incoming batch, so the player
        // is not limited to the rows in this one update.
        playerScreen.value = playbackPresenter.applyEpg(epgCoordinator.currentRows())
    }
}
