/*
 * Marks which channel, and optionally which programme, the guide focuses on at a reference time.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveChannelId

data class LiveGuideFocus(val channelId: LiveChannelId, val programmeId: String?, val referenceMillis: Long) { override fun toString(): String = "LiveGuideFocus(channelId=$channelId, programme=${programmeId != null}, reference=$referenceMillis)" }
