package com.melsazo.app.shared.preferences.live

import com.melsazo.app.shared.catalog.live.LiveChannelId

/**
 * Keeps nothing, so every call returns empty preferences. A toggled favorite or recorded channel
 * is not reflected in the result or in later reads.
 */
object EmptyLiveChannelPreferencesRepository : LiveChannelPreferencesRepository {
    override suspend fun get(connectionId: String): LiveChannelPreferences =
        LiveChannelPreferences()

    override suspend fun toggleFavorite(
        connectionId: String,
        channelId: LiveChannelId,
    ): LiveChannelPreferences = LiveChannelPreferences()

    override suspend fun recordRecentlyWatched(
        connectionId: String,
        channelId: LiveChannelId,
        startedAt: Long,
    ): LiveChannelPreferences = LiveChannelPreferences()

    override suspend fun removeRecentlyWatched(
        connectionId: String,
        channelId: LiveChannelId,
    ): LiveChannelPreferences = LiveChannelPreferences()

    override suspend fun removeUnavailable(
        connectionId: String,
        available: Set<LiveChannelId>,
    ): LiveChannelPreferences = LiveChannelPreferences()

    /**
     * Nothing is stored, so there is nothing to clear.
     */
    override suspend fun clearConnection(connectionId: String) = Unit
}
