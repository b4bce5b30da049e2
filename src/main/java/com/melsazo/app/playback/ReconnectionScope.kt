/*
 * Ties reconnection work to one playback attempt on one connection.
 */
package com.melsazo.app.playback

import com.melsazo.app.shared.domain.connection.ConnectionId

class ReconnectionScope(
    val connectionId: ConnectionId,
    val playbackAttempt: Long,
)
