/*
 * Carries one channel's guide row: identity, name, programmes, and an optional number and logo.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveChannelId

data class LiveGuideRow(
    val channelId: LiveChannelId,
    val channelName: String,
    val programmes: List<LiveGuideProgramme>,
    val channelNumber: Int? = null,
    val logoUrl: String? = null,
) {
    /**
     * Shows the programme count and whether a logo exists, instead of the name and URL.
     */
    override fun toString(): String =
        "LiveGuideRow(channelId=$channelId, programmes=${programmes.size}, " +
            "hasLogo=${logoUrl != null})"
}
