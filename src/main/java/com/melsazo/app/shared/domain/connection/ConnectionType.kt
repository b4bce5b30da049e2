/*
 * Closed set of the two connection kinds, each pairing a fixed lowercase key for storage with a
 * readable name for display.
 */
package com.melsazo.app.shared.domain.connection

sealed interface ConnectionType {
    /** Key identifying the type in storage. */
    val storageKey: String
    val displayName: String

    data object Xtream : ConnectionType {
        override val storageKey: String = "xtream"
        override val displayName: String = "Xtream Codes"
    }

    data object M3u : ConnectionType {
        override val storageKey: String = "m3u"
        override val displayName: String = "M3U Playlist"
    }
}
