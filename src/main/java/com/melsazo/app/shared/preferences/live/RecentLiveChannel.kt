/*
 * Describes one recently watched live channel: its id, start time, and optional display details.
 */
package com.melsazo.app.shared.preferences.live

import com.melsazo.app.shared.catalog.live.LiveChannelId

data class RecentLiveChannel(
    val channelId: LiveChannelId,
    val startedAt: LivePlaybackStartedAt,
    val channelName: String? = null,
    val channelNumber: Int? = null,
    val logoUrl: String? = null,
) {
    /**
     * Hides every field, including the channel name and logo URL.
     */
    override fun toString(): String = "RecentLiveChannel([redacted])"
}
