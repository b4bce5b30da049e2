package com.melsazo.app.shared.playback.zapping

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId

/**
 * Explicit zap state for one session.
 */
data class ZapState internal constructor(
    val connectionId: ConnectionId,
    val scope: ZapScope = ZapScope.All,
    val focused: LiveChannelId? = null,
    val requested: LiveChannelId? = null,
    val tuned: LiveChannelId? = null,
    val previous: LiveChannelId? = null,
    val tunedActive: Boolean = false,
)
