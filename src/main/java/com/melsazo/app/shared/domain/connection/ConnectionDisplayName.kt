/*
 * Wraps a display name string in an inline value class that does no checks of its own.
 */
package com.melsazo.app.shared.domain.connection

@JvmInline
value class ConnectionDisplayName(val value: String)
