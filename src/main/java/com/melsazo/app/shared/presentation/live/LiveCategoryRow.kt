/*
 * Holds one category's id, display name and channel count for listing.
 */
package com.melsazo.app.shared.presentation.live

import com.melsazo.app.shared.catalog.live.LiveCategoryId

data class LiveCategoryRow(
    val id: LiveCategoryId,
    val name: String,
    val channelCount: Int,
)
