package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.EpgChannelId

/** One live channel a search may cover, with the guide id it maps to. */
class EpgSearchChannel(
    val id: LiveChannelId,
    val name: String,
    val epgChannelId: EpgChannelId?,
    val categoryId: LiveCategoryId,
    val number: Int?,
    val logoUrl: String?,
    val isFavorite: Boolean,
) {
    /** Name and logo stay out of the string form. */
    override fun toString(): String = "EpgSearchChannel(id=$id, favorite=$isFavorite)"
}
