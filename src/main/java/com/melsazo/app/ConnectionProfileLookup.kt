/*
 * Wraps connection persistence as a suspending function object, so callers invoke it with a
 * connection id and receive the stored profile.
 */
package com.melsazo.app

import com.melsazo.app.shared.android.storage.AndroidConnectionPersistence
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile

private class ConnectionProfileLookup(private val persistence: AndroidConnectionPersistence) {
    suspend operator fun invoke(id: ConnectionId): ConnectionProfile = persistence.findById(id)
}
