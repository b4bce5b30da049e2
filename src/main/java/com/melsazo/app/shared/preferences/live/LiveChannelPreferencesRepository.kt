/*
 * Defines per-connection storage for favorites and recents, with each update returning the
 * resulting preferences. The RecentLiveChannel overload converts its argument and delegates to the
 * Long-based recordRecentlyWatched.
 */
package com.melsazo.app.shared.preferences.live

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId

/**
 * Stores Live TV favorites and recently watched channels per connection.
 */
interface LiveChannelPreferencesRepository {
    /**
     * Returns the stored preferences for this connection only.
     */
    suspend fun get(connectionId: ConnectionId): LiveChannelPreferences
    suspend fun toggleFavorite(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
    ): LiveChannelPreferences

    suspend fun recordRecentlyWatched(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
        startedAt: Long,
    ): LiveChannelPreferences

    /**
     * Only the channel id and epoch milliseconds are forwarded, so channelName, channelNumber and
     * logoUrl are not passed on by this default.
     */
    suspend fun recordRecentlyWatched(
        connectionId: ConnectionId,
        channel: RecentLiveChannel,
    ): LiveChannelPreferences =
        recordRecentlyWatched(
            connectionId = connectionId,
            channelId = channel.channelId,
            startedAt = channel.startedAt.epochMilliseconds,
        )

    suspend fun removeRecentlyWatched(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
    ): LiveChannelPreferences

    /**
     * Receives the set of channel ids still available to the connection and returns the resulting
     * preferences.
     */
    suspend fun removeUnavailable(
        connectionId: ConnectionId,
        available: Set<LiveChannelId>,
    ): LiveChannelPreferences

    /**
     * Has the same signature as ConnectionPreferencesCleanup.clearConnection, although this
     * interface does not extend it.
     */
    suspend fun clearConnection(connectionId: ConnectionId)
}
