/*
 * Holds one saved Xtream connection, with its server address, login, optional guide URL and
 * timestamps, behind ConnectionProfile and with its type fixed to Xtream.
 */
package com.melsazo.app.shared.domain.connection

data class XtreamConnectionProfile internal constructor(
    override val id: ConnectionId,
    override val displayName: ConnectionDisplayName,
    val serverUrl: XtreamBaseUrl,
    val credentials: XtreamCredentials,
    override val epgUrl: HttpUrl?,
    override val createdAt: ConnectionTimestamp,
    override val lastUsedAt: ConnectionTimestamp?,
) : ConnectionProfile {
    override val type: ConnectionType = ConnectionType.Xtream

    /**
     * Prints credentials and epgUrl as [redacted] and leaves out both timestamps.
     */
    override fun toString(): String =
        "XtreamConnectionProfile(id=$id, displayName=$displayName, serverUrl=$serverUrl, credentials=[redacted], epgUrl=[redacted])"
}
