/*
 * Maps live catalog channels to their matched guide channel ids; epgIdFor returns null for
 * unmatched channels, and toString shows only the match count and summary.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveChannelId

class EpgChannelMatchResult internal constructor(
    private val associations: Map<LiveChannelId, EpgChannelId>,
    val summary: EpgMatchSummary,
) {
    fun epgIdFor(channelId: LiveChannelId): EpgChannelId? = associations[channelId]

    override fun toString(): String =
        "EpgChannelMatchResult(matches=${associations.size}, summary=$summary)"
}
