package com.melsazo.app.shared.playback.zapping

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId

/** One channel row sufficient for ordering and category membership without its playback source. */
data class ZapChannel(
    val id: LiveChannelId,
    val number: Int?,
    val categoryId: LiveCategoryId,
    val additionalCategoryIds: Set<String> = emptySet(),
) {
    /**
     * True when the category is the primary one or among the additional ones. A channel can match
     * several categories.
     */
    internal fun inCategory(category: LiveCategoryId): Boolean = categoryId == category || category.value in additionalCategoryIds
}
