/*
 * Toggles a channel's favorite flag through the catalog presenter. On success the new flag reaches
 * both the catalog screen and the playback screen; on failure neither screen changes and only a
 * failure counter is incremented.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.live.LivePreferenceUpdate
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

private suspend fun toggleLiveFavorite(
    catalogPresenter: LiveCatalogPresenter,
    loaded: LiveCatalogScreen.Loaded,
    channel: LiveChannelRow,
    playbackPresenter: PlaybackPresenter,
    liveScreenState: MutableState<LiveCatalogScreen>,
    playerScreenState: MutableState<PlaybackScreen?>,
    localWriteFailureSequenceState: MutableIntState,
) {
    when (
        val update = catalogPresenter.toggleFavorite(
            connectionId = loaded.connectionId,
            channelId = channel.id,
        )
    ) {
        is LivePreferenceUpdate.Success -> {
            liveScreenState.value = update.screen
            // The playback state takes whatever applyFavorite returns, using the flag reported by
            // the update rather than inverting the old value.
            playerScreenState.value =
                playbackPresenter.applyFavorite(
                    channelId = channel.id,
                    isFavorite = update.isFavorite,
                )
        }
        // Incrementing rather than setting a flag gives each failure a new value, so repeated
        // failures still change the state.
        LivePreferenceUpdate.Failure ->
            localWriteFailureSequenceState.intValue += 1
    }
}
