/*
 * Keeps one string record per CategoryScope in a Preferences DataStore, keyed by catalog and
 * connection. `observe` streams the record for a scope, and `update` rewrites it inside a single
 * DataStore edit. `clearConnection` deletes every catalog's record for a connection in one edit,
 * so observers never see a partly cleared state.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryPreferencesStore
import com.melsazo.app.shared.preferences.category.CategoryScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class AndroidCategoryPreferencesStore(
    private val dataStore: DataStore<Preferences>,
) : CategoryPreferencesStore {
    override fun observe(scope: CategoryScope): Flow<String?> =
        dataStore.data.map { preferences -> preferences[key(scope)] }.distinctUntilChanged()

    /**
     * `transform` runs inside `edit` and sees the current stored value, so concurrent updates
     * cannot overwrite each other. Returning null deletes the key.
     */
    override suspend fun update(scope: CategoryScope, transform: (String?) -> String?) {
        val key = key(scope)
        dataStore.edit { preferences ->
            val recordJson = transform(preferences[key])
            if (recordJson == null) {
                preferences.remove(key)
            } else {
                preferences[key] = recordJson
            }
        }
    }

    override suspend fun clearConnection(connectionId: ConnectionId) {
        // Builds a key for every CategoryCatalog entry, and removing a key that was never written
        // does nothing.
        val keys = CategoryCatalog.entries.map { catalog ->
            key(CategoryScope(connectionId, catalog))
        }
        dataStore.edit { preferences ->
            keys.forEach(preferences::remove)
        }
    }

    // Stored as "<catalog storage key>:<raw connection id>".
    private fun key(scope: CategoryScope) =
        stringPreferencesKey("${scope.catalog.storageKey}:${scope.connectionId.value}")
}
