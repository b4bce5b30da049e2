/*
 * Holds one live channel ready for display, with its number, logo, favorite and recently-watched
 * flags and optional EPG data; without explicit logo values the row defaults to a missing-logo
 * state.
 */
package com.melsazo.app.shared.presentation.live

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi

/**
 * Live channel row for display.
 */
data class LiveChannelRow(
    val id: LiveChannelId,
    val name: String,
    val number: Int?,
    val hasLogo: Boolean,
    val logoUrl: String? = null,
    val logoDiagnostics: LiveLogoDiagnostics = LiveLogoDiagnostics.missing(),
    val isFavorite: Boolean = false,
    val epg: LiveEpgChannelUi? = null,
    val isRecentlyWatched: Boolean = false,
) {
    /**
     * Leaves out name, logoUrl and logoDiagnostics and reports EPG only as hasEpg, so the string
     * carries only the id, number and flags.
     */
    override fun toString(): String =
        "LiveChannelRow(id=$id, number=$number, hasLogo=$hasLogo, isFavorite=$isFavorite, hasEpg=${epg != null}, isRecentlyWatched=$isRecentlyWatched)"
}
