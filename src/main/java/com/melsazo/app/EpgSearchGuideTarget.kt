/*
 * The guide jump point for a search result: channel, programme, start time and category.
 */
package com.melsazo.app

import androidx.compose.runtime.Stable
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId

@Stable
data class EpgSearchGuideTarget(
    val channelId: LiveChannelId,
    val programmeId: String,
    val startMillis: Long,
    val categoryId: LiveCategoryId,
)
