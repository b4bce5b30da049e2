/*
 * Names the kinds of guide item that can hold focus; as data classes, keys compare equal when
 * their ids match.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId

sealed interface GuideFocusKey {
  data class Channel(val channelId: LiveChannelId) : GuideFocusKey
  /**
   * Equality needs both ids, so one programme id under two channels gives two keys.
   */
  data class Programme(
    val channelId: LiveChannelId,
    val programmeId: String,
  ) : GuideFocusKey
  data class Empty(val channelId: LiveChannelId) : GuideFocusKey
  data class Category(val categoryId: LiveCategoryId) : GuideFocusKey
}
