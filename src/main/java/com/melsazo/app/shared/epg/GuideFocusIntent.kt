/*
 * Names where guide focus should land, as one value of a closed set: a header control, a paging
 * control, or a cell bound to a channel. Being sealed, it lets a when over its cases be exhaustive
 * without an else branch.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveChannelId

sealed interface GuideFocusIntent {
    data object None : GuideFocusIntent

    data object HeaderCategory : GuideFocusIntent

    data object HeaderNow : GuideFocusIntent

    data object HeaderSearch : GuideFocusIntent

    data object HeaderBack : GuideFocusIntent

    data object HeaderRefresh : GuideFocusIntent

    data class Channel(
        val channelId: LiveChannelId
    ) : GuideFocusIntent

    data class Earlier(
        val channelId: LiveChannelId,
        val referenceMillis: Long
    ) : GuideFocusIntent

    /**
     * Data-class equality compares every field, so the same programme with a different
     * referenceMillis is a distinct intent.
     */
    data class Programme(
        val channelId: LiveChannelId,
        val programmeId: String,
        val referenceMillis: Long
    ) : GuideFocusIntent

    data class Empty(
        val channelId: LiveChannelId,
        val referenceMillis: Long
    ) : GuideFocusIntent

    data class Later(
        val channelId: LiveChannelId,
        val referenceMillis: Long
    ) : GuideFocusIntent

    data object PreviousPage : GuideFocusIntent

    data object NextPage : GuideFocusIntent
}
