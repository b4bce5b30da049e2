/*
 * Provides a no-op LiveChannelPreferencesRepository that stores nothing and keeps no state, so
 * every call is independent of earlier calls.
 */
package com.melsazo.app.shared.preferences.live

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId

/**
 * Every query or update ignores its arguments and returns a new empty LiveChannelPreferences, so
 * callers never see toggles or recents persist. The interface's default recordRecentlyWatched
 * overload delegates to the Long version here and therefore also yields empty preferences.
 */
object EmptyLiveChannelPreferencesRepository : LiveChannelPreferencesRepository {
    override suspend fun get(connectionId: ConnectionId): LiveChannelPreferences =
        LiveChannelPreferences()

    override suspend fun toggleFavorite(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
    ): LiveChannelPreferences = LiveChannelPreferences()

    override suspend fun recordRecentlyWatched(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
        startedAt: Long,
    ): LiveChannelPreferences = LiveChannelPreferences()

    override suspend fun removeRecentlyWatched(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
    ): LiveChannelPreferences = LiveChannelPreferences()

    override suspend fun removeUnavailable(
        connectionId: ConnectionId,
        available: Set<LiveChannelId>,
    ): LiveChannelPreferences = LiveChannelPreferences()

    /**
     * Nothing is stored, so clearing has nothing to remove.
     */
    override suspend fun clearConnection(connectionId: ConnectionId) = Unit
}
