package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId

/** One programme search result with its channel. */
class EpgSearchResultItem(
    val channelId: LiveChannelId,
    val categoryId: LiveCategoryId,
    val channelName: String,
    val channelNumber: Int?,
    val logoUrl: String?,
    val programmeId: String,
    val title: String,
    val subtitle: String?,
    val synopsis: String?,
    val startMillis: Long,
    val stopMillis: Long,
    val status: EpgSearchStatus,
    val durationMillis: Long,
    val isFavorite: Boolean,
) {
    /** Result content (title/synopsis) stays out of the string form. */
    override fun toString(): String = "EpgSearchResultItem(channelId=$channelId, start=$startMillis, status=$status)"
}
