package com.melsazo.app

import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem
import com.melsazo.app.shared.presentation.home.HomeShortcut

/** Grouped navigation for Cinematic Home. */
data class ForgeCinematicHomeCallbacks(
    val onOpenContinueWatching: (HomeContinueWatchingItem) -> Unit,
    val onOpenRecentLive: (HomeRecentLiveItem) -> Unit,
    val onOpenShortcut: (HomeShortcut) -> Unit,
    val onRequestRail: (() -> Unit)? = null,
)
