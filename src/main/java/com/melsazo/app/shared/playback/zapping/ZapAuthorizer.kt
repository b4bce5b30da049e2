/*
 * Suspending check for a connection and channel that yields either null or a Boolean-returning
 * function.
 */
package com.melsazo.app.shared.playback.zapping

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId

fun interface ZapAuthorizer {
    suspend fun permit(connectionId: ConnectionId, channelId: LiveChannelId): (() -> Boolean)?
}
