/*
 * Keeps one raw record string per connection. update gives change the current record and returns
 * the T it produces.
 */
package com.melsazo.app.shared.parental

import com.melsazo.app.shared.domain.connection.ConnectionId

internal interface ParentalStore {
    suspend fun read(connectionId: ConnectionId): String?
    suspend fun remove(connectionId: ConnectionId)
    suspend fun <T> update(connectionId: ConnectionId, change: suspend (String?) -> Pair<String?, T>): T
}
