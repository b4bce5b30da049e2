/*
 * Holds a connection's Live TV favorites and recent channels, and normalizes them before use. The
 * normalized() function removes duplicates, passes stored text through shared persistence helpers,
 * and caps recents at MAX_RECENT_LIVE_CHANNELS.
 */
package com.melsazo.app.shared.preferences.live

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.preferences.persistedDisplayText
import com.melsazo.app.shared.preferences.persistedLiveLogoUrl

const val MAX_RECENT_LIVE_CHANNELS = 30

data class LiveChannelPreferences(
    val favorites: List<LiveChannelId> = emptyList(),
    val recent: List<RecentLiveChannel> = emptyList(),
) {
    /**
     * Reports only list sizes, so channel ids and recents stay out of logs.
     */
    override fun toString(): String =
        "LiveChannelPreferences(favorites=${favorites.size}, recent=${recent.size})"
}

internal fun LiveChannelPreferences.normalized(): LiveChannelPreferences {
    // Keeps the first occurrence of each favorite, in the original order.
    val uniqueFavorites = favorites.distinct()
    val seenRecent = mutableSetOf<LiveChannelId>()
    // The map runs over every entry before deduplication. Sorting newest first lets the filter
    // keep only the latest entry per channel, because seenRecent.add returns false for repeats.
    // For example, A@100, B@200 and A@300 become A@300 and B@200. The cap of 30 is applied only
    // after this step.
    val uniqueRecent = recent
        .asSequence()
        .map { entry ->
            entry.copy(
                channelName = persistedDisplayText(entry.channelName),
                logoUrl = persistedLiveLogoUrl(entry.logoUrl),
            )
        }
        .sortedByDescending { it.startedAt.epochMilliseconds }
        .filter { seenRecent.add(it.channelId) }
        .take(MAX_RECENT_LIVE_CHANNELS)
        .toList()
    return LiveChannelPreferences(uniqueFavorites, uniqueRecent)
}
