/*
 * Declares suspending storage for connection profiles: listing them, finding one by id (null when
 * missing), saving and deleting.
 */
package com.melsazo.app.shared.domain.connection

interface ConnectionRepository {
    suspend fun list(): List<ConnectionProfile>
    suspend fun findById(id: ConnectionId): ConnectionProfile?
    suspend fun save(profile: ConnectionProfile)
    suspend fun delete(id: ConnectionId)
}
