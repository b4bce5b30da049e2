/*
 * Exposes the coordinator as a plain function that finds one channel's guide row in its current
 * rows, giving null when that id has none.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.epg.LiveEpgCoordinator

private class LiveEpgRowLookup(
    private val epgCoordinator: LiveEpgCoordinator,
) : (LiveChannelId) -> LiveEpgChannelUi? {
    override fun invoke(id: LiveChannelId): LiveEpgChannelUi? = epgCoordinator.currentRows()[id]
}
