package com.melsazo.app.shared.playback.zapping

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId

/**
 * A granted tune intent: the tune token plus the authorization check.
 *
 * [isAuthorized] is backed by an injected [stamp] function rather than a back-reference.
 * Not a data class and no public constructor, so the token cannot be copied or
 * fabricated elsewhere.
 */
class ZapRequest internal constructor(
    val token: Long,
    val connectionId: ConnectionId,
    val channelId: LiveChannelId,
    val releaseChannelId: LiveChannelId?,
    private val stamp: () -> Boolean,
) {
    /** True while the injected stamp still accepts this request. */
    val isAuthorized: Boolean get() = stamp()

    /**
     * Lists only the token and channel, leaving out the connection, the release channel and the
     * stamp, so printing never invokes the stamp.
     */
    override fun toString(): String = "ZapRequest(token=$token, channel=$channelId)"
}
