/*
 * Turns raw strings from a PlayerPreferencesStore into typed device and per-connection player
 * preferences, using PlayerPreferencesCodec to decode on read and encode on write. Observers
 * decode each stored value, getters take the first decoded emission, and updates decode, transform
 * and re-encode inside the store's own update call, while resets write null.
 */
package com.melsazo.app.shared.preferences.player

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Device- and account-scoped player preferences with decode/update/reset/observe.
 * Session-only state lives in [PlayerSessionPreferences].
 */
class PlayerPreferencesRepository(
    private val store: PlayerPreferencesStore
) : ConnectionPreferencesCleanup {

    /**
     * Equality is checked after decoding, so raw changes that decode to the same preferences are
     * not emitted again.
     */
    fun observeDevice(): Flow<DevicePlayerPreferences> =
        store.observeDevice().map { PlayerPreferencesCodec.decodeDevice(it) }.distinctUntilChanged()

    suspend fun getDevice(): DevicePlayerPreferences = observeDevice().first()

    suspend fun updateDevice(transform: (DevicePlayerPreferences) -> DevicePlayerPreferences) {
        // The transform always receives the decoded current value, even when the store holds null.
        store.updateDevice { raw ->
            PlayerPreferencesCodec.encodeDevice(
                transform(PlayerPreferencesCodec.decodeDevice(raw))
            )
        }
    }

    suspend fun resetDevice() {
        // Null removes the stored device string rather than encoding defaults.
        store.updateDevice { null }
    }

    fun observeAccount(connectionId: ConnectionId): Flow<AccountPlayerPreferences> =
        store.observeAccount(connectionId).map { PlayerPreferencesCodec.decodeAccount(it) }.distinctUntilChanged()

    suspend fun getAccount(connectionId: ConnectionId): AccountPlayerPreferences =
        observeAccount(connectionId).first()

    suspend fun updateAccount(
        connectionId: ConnectionId,
        transform: (AccountPlayerPreferences) -> AccountPlayerPreferences
    ) {
        store.updateAccount(connectionId) { raw ->
            PlayerPreferencesCodec.encodeAccount(
                transform(PlayerPreferencesCodec.decodeAccount(raw))
            )
        }
    }

    suspend fun resetAccount(connectionId: ConnectionId) {
        store.updateAccount(connectionId) { null }
    }

    /**
     * Cleanup is delegated entirely to the store.
     */
    override suspend fun clearConnection(connectionId: ConnectionId) {
        store.clearConnection(connectionId)
    }
}
