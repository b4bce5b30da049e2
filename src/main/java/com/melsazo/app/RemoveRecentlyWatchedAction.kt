/*
 * Removes one channel from the recently watched list for the captured loaded screen's connection
 * and replaces the live screen with the state the presenter returns; nothing is written before
 * that call finishes.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class RemoveRecentlyWatchedAction(
    private val catalogPresenter: LiveCatalogPresenter,
    private val loaded: com.melsazo.app.shared.presentation.live.LiveCatalogScreen.Loaded,
    private val channel: LiveChannelRow,
    private val liveScreen: MutableState<LiveCatalogScreen>,
) {
    suspend operator fun invoke() {
        liveScreen.value =
            catalogPresenter.removeRecentlyWatched(loaded.connectionId, channel.id)
    }
}
