/*
 * Holds one live-channel entry for the home screen, with a derived string key and a string form
 * that shows none of its fields.
 */
package com.melsazo.app.shared.presentation.home

import com.melsazo.app.shared.catalog.live.LiveChannelId

data class HomeRecentLiveItem(
    val channelId: LiveChannelId,
    val title: String,
    val channelNumber: Int?,
    val logoUrl: String?,
    val watchedAtMillis: Long,
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it; the value is the channel id
     * prefixed by "live:".
     */
    val stableKey = "live:$channelId"

    override fun toString(): String = "HomeRecentLiveItem(id=[redacted])"
}
