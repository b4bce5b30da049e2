/*
 * Adapts the coordinator into a suspending function that takes the ids of on-screen channels and
 * returns whatever guide rows the coordinator's visible call yields, keyed by channel id.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.epg.LiveEpgCoordinator

private class LiveEpgVisibleRows(
    private val coordinator: LiveEpgCoordinator,
) : suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi> {
    override suspend fun invoke(visibleChannelIds: List<LiveChannelId>): Map<LiveChannelId, LiveEpgChannelUi> =
        coordinator.visible(visibleChannelIds)
}
