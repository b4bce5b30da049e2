/*
 * Lazily creates one process-wide CollectionsRepository. It wires in a DataStore-backed store, the
 * caller's connection lookup, wall-clock time and random UUID ids.
 */
package com.melsazo.app.shared.android.storage

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionsRepository
import java.util.UUID

object AndroidCollectionsPreferences {
    @Volatile
    private var instance: CollectionsRepository? = null

    /**
     * Uses double-checked locking: the volatile read serves the fast path, and the check is
     * repeated under the lock. Once created, later calls' `context` and `findConnection` are
     * ignored.
     */
    fun create(
        context: Context,
        findConnection: suspend (ConnectionId) -> ConnectionProfile?,
    ): CollectionsRepository = instance ?: synchronized(this) {
        instance ?: CollectionsRepository(
            store = AndroidCollectionsStore(
                PreferenceDataStoreFactory.create {
                    context.applicationContext.preferencesDataStoreFile("melsazo_collections_v1")
                },
            ),
            findConnection = findConnection,
            nowMillis = { System.currentTimeMillis() },
            newId = { checkNotNull(CollectionId.from(UUID.randomUUID().toString())) },
        ).also { repository -> instance = repository }
    }
}
