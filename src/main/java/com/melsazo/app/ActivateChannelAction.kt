/*
 * Bundles everything needed to activate one live channel row into a no-argument callback, so a
 * click or select handler can run it later. When invoked, it forwards all its fields to activate.
 * The MutableState fields are passed as holders, so activate works with their current values. The
 * channel and the preview id stay as captured at construction.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ActivateChannelAction(
    private val channel: LiveChannelRow,
    private val selectedPreviewChannelId: LiveChannelId?,
    private val actions: ForgeCinematicLiveActions,
    private val categoryList: LazyListState,
    private val channelList: LazyListState,
    private val focusedChannelId: MutableState<LiveChannelId?>,
    private val categoryQuery: MutableState<String>,
    private val channelQuery: MutableState<String>,
    private val lastSearch: MutableState<LiveTvSearchTarget?>,
    private val focusedCategoryId: MutableState<LiveCategoryId?>,
) : () -> Unit {
    override fun invoke() {
        // The channel is taken first in the constructor but is passed last here, so the argument
        // order must match activate's parameter list.
        activate(
            this.selectedPreviewChannelId,
            this.actions,
            this.categoryList,
            this.channelList,
            this.focusedChannelId,
            this.categoryQuery,
            this.channelQuery,
            this.lastSearch,
            this.focusedCategoryId,
            this.channel,
        )
    }
}
