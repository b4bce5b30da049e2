/*
 * Holds one live channel's identity, name, category, logo, guide link, ordering, catch-up data and
 * playback reference.
 */
package com.melsazo.app.shared.catalog.live

import com.melsazo.app.shared.epg.EpgChannelId

class LiveChannel(
    val id: LiveChannelId,
    val name: String,
    val categoryId: LiveCategoryId,
    val logoUrl: String?,
    val epgId: EpgChannelId?,
    val order: Int?,
    val catchUpAvailable: Boolean,
    val catchUpDurationHours: Int?,
    val playback: LivePlaybackReference,
    val additionalCategoryIds: Set<String> = emptySet(),
) {
    /**
     * Logo, EPG id and playback are left out, so logging a channel does not print its stream
     * reference.
     */
    override fun toString(): String = "LiveChannel(id=$id, name=$name, categoryId=$categoryId, playback=[redacted])"
}
