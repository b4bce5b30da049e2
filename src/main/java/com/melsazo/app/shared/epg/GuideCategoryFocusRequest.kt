package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId

/** Request to focus a guide category for a given open generation. */
data class GuideCategoryFocusRequest(
    val openGeneration: Int,
    val categoryId: LiveCategoryId,
)
