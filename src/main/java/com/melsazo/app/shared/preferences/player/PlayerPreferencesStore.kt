package com.melsazo.app.shared.preferences.player

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import kotlinx.coroutines.flow.Flow

/**
 * Raw string storage for device and per-connection player preferences.
 * Encoding and decoding stay in [PlayerPreferencesRepository].
 */
interface PlayerPreferencesStore : ConnectionPreferencesCleanup {
    /**
     * Null means no stored value. The repository's reset functions write null.
     */
    fun observeDevice(): Flow<String?>
    suspend fun updateDevice(transform: (String?) -> String?)
    fun observeAccount(connectionId: ConnectionId): Flow<String?>
    /**
     * The transform gets the current raw value and returns the value to store. Returning null
     * clears it.
     */
    suspend fun updateAccount(connectionId: ConnectionId, transform: (String?) -> String?)
}
