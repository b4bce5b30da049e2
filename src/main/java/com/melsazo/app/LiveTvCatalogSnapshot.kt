/*
 * Saved catalog view state: both search queries, index and offset for categories and channels,
 * last search target and focused ids, the last three nullable.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId

data class LiveTvCatalogSnapshot(
    val categoryQuery: String,
    val channelQuery: String,
    val categoryIndex: Int,
    val categoryOffset: Int,
    val channelIndex: Int,
    val channelOffset: Int,
    val lastSearch: LiveTvSearchTarget?,
    val focusedCategoryId: LiveCategoryId?,
    val focusedChannelId: LiveChannelId?,
)
