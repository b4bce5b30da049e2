/*
 * Toggles favorite status through the playback presenter, then rebuilds the live catalog screen
 * from refreshed preferences, updating both shared states.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import kotlinx.coroutines.CoroutineScope

internal class ToggleFavoriteAndRefreshAction(
    private val playbackPresenter: PlaybackPresenter,
    private val catalogPresenter: LiveCatalogPresenter,
    private val playerScreen: MutableState<PlaybackScreen>,
    private val liveScreen: MutableState<LiveCatalogScreen>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The two calls run in sequence. The catalog is refreshed only after toggleFavorite
        // returns, and it is left untouched if that call throws.
        playerScreen.value = playbackPresenter.toggleFavorite()
        liveScreen.value = catalogPresenter.refreshPreferences()
    }
}
