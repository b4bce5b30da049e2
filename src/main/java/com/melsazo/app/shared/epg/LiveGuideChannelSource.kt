/*
 * Pages through the guide channels of a category by count, start index and maximum size.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId

/**
 * indexOf returns a nullable Int, so a channel can come back with no position.
 */
interface LiveGuideChannelSource { suspend fun channelCount(categoryId: LiveCategoryId): Int; suspend fun channels(categoryId: LiveCategoryId, startIndex: Int, maxCount: Int): List<LiveGuideChannel>; suspend fun indexOf(categoryId: LiveCategoryId, channelId: LiveChannelId): Int? }
