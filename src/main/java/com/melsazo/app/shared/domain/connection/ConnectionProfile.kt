/*
 * Declares the fields every connection profile shares; because it is sealed, its implementations
 * must be in this module and package.
 */
package com.melsazo.app.shared.domain.connection

sealed interface ConnectionProfile {
    val id: ConnectionId
    val type: ConnectionType
    val displayName: ConnectionDisplayName
    val epgUrl: HttpUrl?
    val createdAt: ConnectionTimestamp
    val lastUsedAt: ConnectionTimestamp?
}
