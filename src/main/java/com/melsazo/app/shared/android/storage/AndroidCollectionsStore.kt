/*
 * Keeps one nullable string per connection in a Preferences DataStore, keyed by the connection id.
 * Reads come as a flow of that single value, and writes apply a transform inside one DataStore
 * edit, so each update is an atomic read-modify-write.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.CollectionsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class AndroidCollectionsStore(
    private val dataStore: DataStore<Preferences>,
) : CollectionsStore {

    /**
     * Emits only when this connection's value changes, so edits to other keys do not re-emit.
     */
    override fun observe(connectionId: ConnectionId): Flow<String?> =
        dataStore.data.map { preferences -> preferences[key(connectionId)] }.distinctUntilChanged()

    override suspend fun <T> update(
        connectionId: ConnectionId,
        transform: (String?) -> Pair<String?, T>,
    ): T {
        val key = key(connectionId)
        // Carries the transform's second result out of the edit lambda so it can be returned once
        // the edit completes.
        var result: T? = null
        dataStore.edit { preferences ->
            val current = preferences[key]
            val (updated, mapped) = transform(current)
            result =
                mapped
            // Only touch the stored value when the transform actually changed it.
            if (updated == current) return@edit
            // Returning null from the transform deletes the key, so observe then emits null.
            if (updated == null) preferences.remove(key) else preferences[key] = updated
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    override suspend fun clearConnection(connectionId: ConnectionId) {
        dataStore.edit { preferences -> preferences.remove(key(connectionId)) }
    }

    /**
     * For example, an id value of "a1" gives the key "collections_v1:a1".
     */
    private fun key(connectionId: ConnectionId) = stringPreferencesKey("collections_v1:${connectionId.value}")
}
