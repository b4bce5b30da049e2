package com.melsazo.app.shared.preferences.live

/**
 * Deletes everything stored for one connection id.
 */
interface ConnectionPreferencesCleanup {
    suspend fun clearConnection(connectionId: String)
}
