package com.melsazo.app.shared.domain.connection

/** Instant encoded as epoch milliseconds. */
@JvmInline
value class ConnectionTimestamp(val epochMilliseconds: Long)
