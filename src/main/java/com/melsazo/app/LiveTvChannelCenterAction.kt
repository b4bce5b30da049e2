/*
 * Two center actions: preview a channel by id, or open fullscreen.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId

sealed interface LiveTvChannelCenterAction {
    data class SelectPreview(val channelId: LiveChannelId) : LiveTvChannelCenterAction
    data object OpenFullscreen : LiveTvChannelCenterAction
}
