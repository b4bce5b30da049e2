/*
 * Declares one suspending operation that clears stored preferences for a given connection.
 */
package com.melsazo.app.shared.preferences.live

import com.melsazo.app.shared.domain.connection.ConnectionId

interface ConnectionPreferencesCleanup {
    suspend fun clearConnection(connectionId: ConnectionId)
}
