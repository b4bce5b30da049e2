package com.melsazo.app.shared.android.storage

import androidx.datastore.core.DataStore
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalStore
import kotlinx.coroutines.flow.first

/**
 * Keeps each connection's parental record as one entry of a single DataStore file, keyed by the
 * connection id. An absent entry means no record.
 */
internal class AndroidParentalStore(
    private val dataStore: DataStore<Map<String, String>>,
) : ParentalStore {
    override suspend fun read(connectionId: ConnectionId): String? =
        dataStore.data.first()[connectionId.value]

    override suspend fun remove(connectionId: ConnectionId) {
        dataStore.updateData { records -> records - connectionId.value }
    }

    /**
     * Runs [change] inside one DataStore update, so the read, the change and the write are not
     * interleaved with another edit. A null text removes the entry.
     */
    override suspend fun <T> update(
        connectionId: ConnectionId,
        change: suspend (String?) -> Pair<String?, T>,
    ): T {
        var result: T? = null
        dataStore.updateData { records ->
            val (next, value) = change(records[connectionId.value])
            result = value
            if (next == null) records - connectionId.value else records + (connectionId.value to next)
        }
        // Held as T? only because it is assigned inside the update lambda; T may itself be
        // nullable.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
