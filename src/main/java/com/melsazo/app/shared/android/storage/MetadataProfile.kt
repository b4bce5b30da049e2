/*
 * Holds the non-secret part of a stored connection as one of two variants, M3u or Xtream. Playlist
 * URLs, credentials and EPG URLs are not kept here; they arrive as separate secret material. Each
 * variant's toProfile joins that secret with its own fields into a full domain profile, and
 * withLastUsedAt copies a variant with a new timestamp while keeping its concrete type.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.domain.connection.ConnectionDisplayName
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionSecretMaterial
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamBaseUrl
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile

/**
 * Being sealed lets the when in withLastUsedAt cover every case with no else branch, so adding a
 * variant makes that when fail to compile until it gets a branch.
 */
internal sealed interface MetadataProfile {
    val id: ConnectionId
    val displayName: ConnectionDisplayName
    val createdAt: ConnectionTimestamp
    val lastUsedAt: ConnectionTimestamp?

    fun withLastUsedAt(value: ConnectionTimestamp): MetadataProfile = when (this) {
        is M3u -> copy(lastUsedAt = value)
        is Xtream -> copy(lastUsedAt = value)
    }

    data class M3u(
        override val id: ConnectionId,
        override val displayName: ConnectionDisplayName,
        override val createdAt: ConnectionTimestamp,
        override val lastUsedAt: ConnectionTimestamp?,
    ) : MetadataProfile {
        /**
         * Only playlistUrl and epgUrl come from the secret; every other field is copied from this
         * metadata.
         */
        fun toProfile(secret: ConnectionSecretMaterial.M3u) =
            M3uConnectionProfile(
                id = id,
                displayName = displayName,
                playlistUrl = secret.playlistUrl,
                epgUrl = secret.epgUrl,
                createdAt = createdAt,
                lastUsedAt = lastUsedAt,
            )
    }

    data class Xtream(
        override val id: ConnectionId,
        override val displayName: ConnectionDisplayName,
        val serverUrl: XtreamBaseUrl,
        override val createdAt: ConnectionTimestamp,
        override val lastUsedAt: ConnectionTimestamp?,
    ) : MetadataProfile {
        /**
         * The server URL is read from metadata, but credentials and the EPG URL come from the
         * secret.
         */
        fun toProfile(secret: ConnectionSecretMaterial.Xtream) =
            XtreamConnectionProfile(
                id = id,
                displayName = displayName,
                serverUrl = serverUrl,
                credentials = secret.credentials,
                epgUrl = secret.epgUrl,
                createdAt = createdAt,
                lastUsedAt = lastUsedAt,
            )
    }
}
