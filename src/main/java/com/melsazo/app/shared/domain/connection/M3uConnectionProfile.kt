/*
 * Describes a stored M3U connection with typed id, name, URLs and timestamps; only code in the
 * same module can construct it.
 */
package com.melsazo.app.shared.domain.connection

data class M3uConnectionProfile internal constructor(
    override val id: ConnectionId,
    override val displayName: ConnectionDisplayName,
    val playlistUrl: HttpUrl,
    override val epgUrl: HttpUrl?,
    override val createdAt: ConnectionTimestamp,
    override val lastUsedAt: ConnectionTimestamp?,
) : ConnectionProfile {
    override val type: ConnectionType = ConnectionType.M3u

    /**
     * Redacts both URLs so logging a profile never prints them.
     */
    override fun toString(): String = "M3uConnectionProfile(id=$id, displayName=$displayName, playlistUrl=[redacted], epgUrl=[redacted])"
}
