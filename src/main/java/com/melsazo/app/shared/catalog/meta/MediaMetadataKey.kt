package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.domain.connection.ConnectionId

/**
 * Identity for cached metadata; the same provider ID under another connection or type is a
 * different key.
 */
data class MediaMetadataKey(
    val connectionId: ConnectionId,
    val type: MediaMetadataType,
    val providerId: String,
) {
    /**
     * Keep it structurally like a data class, but don't leak IDs into accidental logs.
     */
    override fun toString(): String {
        return "MediaMetadataKey(type=$type, id=[redacted])"
    }
}
