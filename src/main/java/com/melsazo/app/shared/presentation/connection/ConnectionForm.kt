/*
 * Holds the editable values of one connection as an immutable data class. The id and createdAt
 * default to null, and every text field defaults to empty, so a blank form can be built from the
 * type alone.
 */
package com.melsazo.app.shared.presentation.connection

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionType

/**
 * Instances made with copy() keep this toString, which prints only type and the three boolean
 * flags. It masks every other field and leaves createdAt out entirely.
 */
data class ConnectionForm(
    val id: ConnectionId? = null,
    val type: ConnectionType,
    val displayName: String = "",
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val playlistUrl: String = "",
    val epgUrl: String = "",
    val createdAt: ConnectionTimestamp? = null,
    val hasExistingPassword: Boolean = false,
    val hasExistingPlaylistUrl: Boolean = false,
    val hasExistingEpgUrl: Boolean = false,
) {
    // Identifiers, URLs and credentials are redacted so the form can be logged safely.
    override fun toString(): String =
        "ConnectionForm(id=[redacted], type=$type, displayName=[redacted], serverUrl=[redacted], " +
            "username=[redacted], password=[redacted], playlistUrl=[redacted], epgUrl=[redacted], " +
            "hasExistingPassword=$hasExistingPassword, hasExistingPlaylistUrl=$hasExistingPlaylistUrl, " +
            "hasExistingEpgUrl=$hasExistingEpgUrl)"
}
