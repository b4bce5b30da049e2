/*
 * Carries one live channel's spotlight data: its identity, number and logo, an optional guide
 * programme, a status, and nullable progress and minute figures.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveGuideProgramme

data class GuideSpotlight(
    val channelId: LiveChannelId,
    val channelName: String,
    val channelNumber: Int?,
    val logoUrl: String?,
    val programme: LiveGuideProgramme?,
    val status: GuideSpotlightStatus,
    val progress: Float?,
    val minutes: Int?,
    val durationMinutes: Int?
)
