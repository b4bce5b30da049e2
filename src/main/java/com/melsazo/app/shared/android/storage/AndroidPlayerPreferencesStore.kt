/*
 * Keeps the player's device choice and one account string per connection in a Preferences
 * DataStore. Reads go through observe, which turns the store's data flow into the current value of
 * a single key. Writes go through update, which runs a caller's transform on the stored value.
 * Account entries are keyed per connection, so clearConnection drops one connection's account and
 * leaves the device entry in place.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.player.PlayerPreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class AndroidPlayerPreferencesStore(
    private val dataStore: DataStore<Preferences>,
) : PlayerPreferencesStore {
    private val deviceKey = stringPreferencesKey("device")

    override fun observeDevice(): Flow<String?> = observe(deviceKey)

    override suspend fun updateDevice(transform: (String?) -> String?) {
        update(deviceKey, transform)
    }

    override fun observeAccount(connectionId: ConnectionId): Flow<String?> =
        observe(accountKey(connectionId))

    override suspend fun updateAccount(connectionId: ConnectionId, transform: (String?) -> String?) {
        update(accountKey(connectionId), transform)
    }

    override suspend fun clearConnection(connectionId: ConnectionId) {
        dataStore.edit { preferences ->
            preferences.remove(accountKey(connectionId))
        }
    }

    // Read failures fall back to empty preferences instead of ending the flow.
    private fun observe(key: Preferences.Key<String>): Flow<String?> = dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { preferences -> preferences[key] }
        .distinctUntilChanged()

    /**
     * The transform runs inside edit, so it sees the value stored at write time. Returning null
     * deletes the key rather than storing null, so updateDevice { null } clears the device.
     */
    private suspend fun update(key: Preferences.Key<String>, transform: (String?) -> String?) {
        dataStore.edit { preferences ->
            val updated = transform(preferences[key])
            if (updated == null) preferences.remove(key) else preferences[key] = updated
        }
    }

    /**
     * A connection whose value is 42 maps to the key account:42.
     */
    private fun accountKey(connectionId: ConnectionId): Preferences.Key<String> =
        stringPreferencesKey("account:${connectionId.value}")
}
