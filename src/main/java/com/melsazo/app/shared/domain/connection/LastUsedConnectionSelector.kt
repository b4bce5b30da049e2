/*
 * Stores the selected connection id (possibly null), reads it back, and records last-use times.
 */
package com.melsazo.app.shared.domain.connection

interface LastUsedConnectionSelector {
    suspend fun select(id: ConnectionId?)

    suspend fun lastSelectedConnectionId(): ConnectionId?

    suspend fun markUsed(id: ConnectionId, usedAt: ConnectionTimestamp)
}
