package com.melsazo.app.shared.domain.connection

interface SecureConnectionStorage {
    suspend fun save(
        connectionId: ConnectionId,
        secret: ConnectionSecretMaterial,
    )

    /**
     * Takes the connection type as well as the id to return the material; null when none is
     * stored or it cannot be read.
     */
    suspend fun load(
        connectionId: ConnectionId,
        type: ConnectionType,
    ): ConnectionSecretMaterial?

    suspend fun remove(connectionId: ConnectionId)
}
