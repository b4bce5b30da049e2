/*
 * Value naming a guide focus target: a zone plus an optional channel, an optional programme and a
 * reference time that defaults to zero.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveChannelId

data class GuideFocusNode(
    val zone: GuideFocusZone,
    val channelId: LiveChannelId? = null,
    val programmeId: String? = null,
    val referenceMillis: Long = 0L,
)
