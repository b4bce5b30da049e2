package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveChannelRow

/**
 * Callbacks for the cinematic Live TV screen. [manageCategory] is optional.
 */
class ForgeCinematicLiveActions(
    val consumeRestore: () -> Unit,
    val refreshGuide: () -> Unit,
    val openGuide: () -> Unit,
    val selectCategory: (LiveCategoryId) -> Unit,
    val manageCategory: ((LiveCategoryId) -> Unit)? = null,
    val rememberFocusedChannel: (LiveChannelId) -> Unit,
    val selectPreview: (LiveChannelRow, LiveTvCatalogSnapshot) -> Unit,
    val openFullscreen: (LiveTvCatalogSnapshot) -> Unit,
    val toggleFavorite: (LiveChannelRow) -> Unit,
    val removeRecentlyWatched: (LiveChannelRow) -> Unit,
)
