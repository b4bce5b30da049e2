package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.EpgCoverage
import com.melsazo.app.shared.epg.search.EpgSearchChannelSource
import com.melsazo.app.shared.epg.search.EpgSearchEngine
import com.melsazo.app.shared.epg.search.EpgSearchResultItem
import com.melsazo.app.shared.epg.search.EpgSearchScope

/** The collaborators the TV search needs, bundled into a single dependency. */
class TvEpgSearchDeps(
    val engine: EpgSearchEngine,
    val channels: EpgSearchChannelSource,
    private val coverageOf: suspend (ConnectionId) -> EpgCoverage?,
) {
    /** The connection's guide coverage, or null when it has vanished or the lookup
        fails — short-circuits before the coverage is ever consulted. */
    suspend fun coverage(connectionId: ConnectionId): EpgCoverage? =
        if (channels.snapshot(connectionId, categoryId = null) == null) null
        else runCatching { coverageOf(connectionId) }.getOrNull()

    /** Re-validates a result before playback: the channel must still be part of the
        connection's current snapshot, and that snapshot's stamp must still be current. */
    suspend fun stillAuthorized(connectionId: ConnectionId, item: EpgSearchResultItem): Boolean {
        // Membership alone is not enough: a listed channel from an outdated snapshot still fails.
        fun authored(snapshot: EpgSearchScope?): Boolean =
            snapshot != null && snapshot.channels.any { it.id == item.channelId }
                && channels.isCurrent(snapshot.stamp)
        // All-channels snapshot first; when the channel is not listed there, fall back
        // to the snapshot scoped to the result's category.
        val all = channels.snapshot(connectionId, categoryId = null) ?: return false
        // Found in the all-channels snapshot: its stamp alone decides, so a stale stamp returns
        // false without trying the category snapshot.
        if (all.channels.any { it.id == item.channelId }) return channels.isCurrent(all.stamp)
        // A missing category snapshot denies playback, as does one that lacks the channel or has a
        // stale stamp.
        return authored(channels.snapshot(connectionId, item.categoryId))
    }
}
