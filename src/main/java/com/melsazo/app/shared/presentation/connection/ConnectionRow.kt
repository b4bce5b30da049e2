/*
 * Carries one connection's id, display name and type for listing; lastUsedAt is nullable and has
 * no default, so callers must pass it.
 */
package com.melsazo.app.shared.presentation.connection

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionType

data class ConnectionRow(
    val id: ConnectionId,
    val displayName: String,
    val type: ConnectionType,
    val lastUsedAt: ConnectionTimestamp?,
)
