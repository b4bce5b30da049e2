/*
 * Toggles a live channel's favorite flag and keeps the catalog and player screens in step with the
 * result. On success both screens take the new state, so the player's favorite marker matches the
 * catalog; on failure neither screen changes and only a failure counter moves.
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

internal class ToggleFavoriteAction(
    private val catalogPresenter: LiveCatalogPresenter,
    private val loaded: com.melsazo.app.shared.presentation.live.LiveCatalogScreen.Loaded,
    private val channel: LiveChannelRow,
    private val playbackPresenter: PlaybackPresenter,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val playerScreen: MutableState<PlaybackScreen>,
    private val localWriteFailureSequence: MutableIntState,
) {
    suspend operator fun invoke() {
        when (
            val result = catalogPresenter.toggleFavorite(loaded.connectionId, channel.id)
        ) {
            is LivePreferenceUpdate.Success -> {
                liveScreen.value = result.screen
                playerScreen.value =
                    playbackPresenter.applyFavorite(channel.id, result.isFavorite)
            }
            // The counter is only ever incremented, so each failure gives it a new value that
            // observers of this state can react to, even right after an earlier failure.
            LivePreferenceUpdate.Failure -> localWriteFailureSequence.intValue++
        }
    }
}
