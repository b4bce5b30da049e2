/*
 * Removes a channel from the recently watched list for the loaded connection and shows whatever
 * screen the catalog presenter returns.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveChannelRow

private suspend fun removeLiveRecentlyWatched(
    catalogPresenter: LiveCatalogPresenter,
    loaded: LiveCatalogScreen.Loaded,
    channel: LiveChannelRow,
    liveScreenState: MutableState<LiveCatalogScreen>,
) {
    // The returned screen replaces the live catalog state whole; the list is not edited locally
    // here.
    liveScreenState.value =
        catalogPresenter.removeRecentlyWatched(
            connectionId = loaded.connectionId,
            channelId = channel.id,
        )
}
