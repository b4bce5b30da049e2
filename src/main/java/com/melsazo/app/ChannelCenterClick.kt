/*
 * Handles a center press on a channel row by first capturing a snapshot of both list positions,
 * both queries, the focused ids and the last search target. It then asks
 * liveTvChannelCenterAction, given the currently previewed id and this channel's id, whether to
 * open fullscreen or select the preview. The snapshot is built before that decision, so both
 * outcomes receive the same captured browser state.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ChannelCenterClick(
    private val channel: LiveChannelRow,
    private val selectedPreviewChannelId: String?,
    private val openFullscreen: (LiveTvCatalogSnapshot) -> Unit,
    private val selectPreview: (LiveChannelRow, LiveTvCatalogSnapshot) -> Unit,
    private val categoryList: LazyListState,
    private val channelList: LazyListState,
    private val focusedChannelIdState: MutableState<LiveChannelId?>,
    private val categoryQueryState: MutableState<String>,
    private val channelQueryState: MutableState<String>,
    private val lastSearchState: MutableState<LiveTvSearchTarget>,
    private val focusedCategoryIdState: MutableState<LiveCategoryId?>,
) : () -> Unit {
    override fun invoke() {
        // The snapshot records this channel's id as the channel, whatever focusedChannelIdState
        // holds.
        val snapshot =
            forgeLiveTvBrowserCatalogSnapshot(
                categoryList = categoryList,
                channelList = channelList,
                focusedChannelIdState = focusedChannelIdState,
                categoryQueryState = categoryQueryState,
                channelQueryState = channelQueryState,
                lastSearchState = lastSearchState,
                focusedCategoryIdState = focusedCategoryIdState,
                channelId = channel.id,
            )
        when (
            liveTvChannelCenterAction(
                selectedPreviewChannelId = selectedPreviewChannelId,
                centerChannelId = channel.id,
            )
        ) {
            // Any data carried by SelectPreview is ignored; this row's channel is passed along
            // instead.
            LiveTvChannelCenterAction.OpenFullscreen -> openFullscreen(snapshot)
            is LiveTvChannelCenterAction.SelectPreview -> selectPreview(channel, snapshot)
        }
    }
}
