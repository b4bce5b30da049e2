/*
 * Describes a guide channel with an optional EPG id, number and logo.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveChannelId

/**
 * toString hides the name and the logo URL.
 */
data class LiveGuideChannel(val id: LiveChannelId, val name: String, val epgChannelId: EpgChannelId?, val number: Int? = null, val logoUrl: String? = null) { override fun toString(): String = "LiveGuideChannel(id=$id, number=$number, hasLogo=${logoUrl != null})" }
