/*
 * Pairs a creation time with an optional last-use time that defaults to null.
 */
package com.melsazo.app.shared.domain.connection

data class ConnectionTimestamps(
    val createdAt: ConnectionTimestamp,
    val lastUsedAt: ConnectionTimestamp? = null,
)
