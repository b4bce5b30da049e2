package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.domain.connection.ConnectionId
import kotlinx.coroutines.flow.Flow

/** The channels a search may look at, as the live catalog currently allows them. */
interface EpgSearchChannelSource {
    /**
     * The channels of [connectionId], of one category or all when [categoryId] is null; null when
     * the connection or category is locked or not loaded.
     */
    suspend fun snapshot(connectionId: ConnectionId, categoryId: LiveCategoryId?): EpgSearchScope?

    /** Whether a snapshot taken under [stamp] still reflects the catalog. */
    fun isCurrent(stamp: EpgSearchStamp): Boolean

    /** Emits whenever earlier snapshots may have gone stale. */
    val changes: Flow<Unit>
}
