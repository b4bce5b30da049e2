/*
 * Tells the EPG coordinator which channel ids the live screen currently shows.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen

internal class LiveVisibleEpgUpdate(
    private val epgCoordinator: LiveEpgCoordinator,
    private val liveScreen: MutableState<LiveCatalogScreen>,
) {
    /**
     * If the screen is not Loaded, the safe cast yields null and orEmpty turns it into an empty
     * list, so updateVisible is still called with no ids. A Loaded screen with channels A and B
     * sends [A.id, B.id].
     */
    suspend fun run() {
        (liveScreen.value as? LiveCatalogScreen.Loaded)
            ?.channels
            ?.map<_, LiveChannelId> { it.id }
            .orEmpty()
            .let { epgCoordinator.updateVisible(it) }
    }
}
