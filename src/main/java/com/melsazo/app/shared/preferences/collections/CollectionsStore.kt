package com.melsazo.app.shared.preferences.collections

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import kotlinx.coroutines.flow.Flow

/**
 * Per-connection store for the collections document, read and written as a
 * single string value.
 */
interface CollectionsStore : ConnectionPreferencesCleanup {
    /**
     * Emits the raw stored document, or null when none is stored; the codec reads null as an empty
     * Readable.
     */
    fun observe(connectionId: ConnectionId): Flow<String?>

    /**
     * Replaces the stored value with the first component returned by
     * [transform] and returns its second component.
     */
    suspend fun <T> update(connectionId: ConnectionId, transform: (String?) -> Pair<String?, T>): T
}
