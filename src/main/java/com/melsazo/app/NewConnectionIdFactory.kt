/*
 * Each call builds a ConnectionId from a random UUID string, throwing IllegalStateException if
 * ConnectionId.from returns null.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId

import java.util.UUID

private object NewConnectionIdFactory : () -> ConnectionId {
    override fun invoke(): ConnectionId = checkNotNull(ConnectionId.from(UUID.randomUUID().toString()))
}
