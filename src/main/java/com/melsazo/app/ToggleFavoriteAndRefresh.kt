/*
 * Toggles a favorite through the playback presenter and publishes the returned player state, then
 * refreshes catalog preferences so the live list shows the change.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

private suspend fun toggleFavoriteAndRefresh(
    playbackPresenter: PlaybackPresenter,
    catalogPresenter: LiveCatalogPresenter,
    playerScreen: MutableState<PlaybackScreen>,
    liveScreen: MutableState<LiveCatalogScreen>,
) {
    playerScreen.value = playbackPresenter.toggleFavorite()
    // Runs after the toggle completes, so the refresh reads preferences that already include it;
    // if toggleFavorite throws, neither screen changes.
    liveScreen.value = catalogPresenter.refreshPreferences()
}
