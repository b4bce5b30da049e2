/*
 * Starts EPG loading for a loaded live catalog. The coordinator receives the connection id, the
 * presenter's live channels and the ids of the channels on screen. It also gets a callback that
 * stores each published snapshot in Compose state, an apply step that pushes rows into the catalog
 * and player screens, and a provider for the permitted playing channel. All of these share the
 * same presenters and state holders.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

import kotlinx.coroutines.CoroutineScope

internal class LiveEpgStartLambda(
    private val coordinator: LiveEpgCoordinator,
    private val next: LiveCatalogScreen,
    private val catalogPresenter: LiveCatalogPresenter,
    private val epgSnapshot: MutableState<LiveEpgSnapshot>,
    private val playbackPresenter: PlaybackPresenter,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val playerScreen: MutableState<PlaybackScreen>,
    private val parental: ParentalCatalogAccess,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Requires the screen given at construction to be Loaded, otherwise the cast throws before
        // the coordinator starts.
        val loaded = next as LiveCatalogScreen.Loaded
        coordinator.start(
            connectionId = loaded.connectionId,
            channels = catalogPresenter.liveChannels(),
            visibleRefs = loaded.channels.map { channel -> channel.id },
            publish = { snapshot -> epgSnapshot.value = snapshot },
            catalogApply = LiveEpgApplyLambda(
                catalogPresenter = catalogPresenter,
                playbackPresenter = playbackPresenter,
                epgCoordinator = coordinator,
                liveScreen = liveScreen,
                playerScreen = playerScreen,
            ),
            currentPlaying = CurrentLiveChannelProvider(
                playbackPresenter = playbackPresenter,
                next = next,
                parental = parental,
            ),
        )
    }
}
