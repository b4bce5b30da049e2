package com.melsazo.app.shared.domain.connection

/**
 * Provider material for one connection, split by type. Each variant fixes its own type, so callers
 * can branch on it without casting.
 */
sealed interface ConnectionSecretMaterial {
    val type: ConnectionType

    data class Xtream(
        val credentials: XtreamCredentials,
        val epgUrl: HttpUrl?,
    ) : ConnectionSecretMaterial {
        override val type: ConnectionType = ConnectionType.Xtream

        /** Redact raw provider material from incidental string conversion and debugging. */
        override fun toString(): String = "XtreamSecretMaterial([redacted])"
    }

    data class M3u(
        val playlistUrl: HttpUrl,
        val epgUrl: HttpUrl?,
    ) : ConnectionSecretMaterial {
        override val type: ConnectionType = ConnectionType.M3u

        /** Redact raw provider material from incidental string conversion and debugging. */
        override fun toString(): String = "M3uSecretMaterial([redacted])"
    }
}
