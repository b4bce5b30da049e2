/*
 * Wraps a connection id that can only be built through from, which trims the input and returns
 * null for blank text, so "  a1 " becomes "a1".
 */
package com.melsazo.app.shared.domain.connection

@JvmInline
value class ConnectionId private constructor(val value: String) {
    companion object {
        fun from(value: String): ConnectionId? {
            return value.trim().ifEmpty { null }?.let(::ConnectionId)
        }
    }
}
