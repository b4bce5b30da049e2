/*
 * Holds a connection's live channel rows together with a completeness flag that defaults to true.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.presentation.live.LiveChannelRow

class ForgeCollectionsLiveCache(
    val connectionId: ConnectionId,
    val channels: List<LiveChannelRow>,
    val complete: Boolean = true,
)
