package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readQuery(state: MutableState<String>): String = state.value

private fun readSecondaryQuery(state: MutableState<String>): String = state.value

/**
 * Returns the raw id string. The writer wraps the string back into LiveCategoryId.
 */
private fun readCategoryIdValue(state: MutableState<LiveCategoryId>): String = state.value.value

private fun writeCategoryIdValue(state: MutableState<LiveCategoryId>, value: String) {
    state.value = LiveCategoryId(value)
}

private fun readSearchTarget(state: MutableState<LiveTvSearchTarget>): LiveTvSearchTarget = state.value

private fun readCategoryFilterId(state: MutableState<LiveCategoryId?>): String? = state.value?.value

/**
 * A null string clears the filter. Any other value, including an empty string, is wrapped as an
 * id.
 */
private fun writeCategoryFilterId(state: MutableState<LiveCategoryId?>, value: String?) {
    state.value = value?.let(::LiveCategoryId)
}

private fun readChannelSelectionId(state: MutableState<LiveChannelId?>): String? = state.value?.value

private fun writeChannelSelectionId(state: MutableState<LiveChannelId?>, value: String?) {
    state.value = value?.let(::LiveChannelId)
}

private fun readCategoryFocusId(state: MutableState<LiveCategoryId?>): String? = state.value?.value

private fun writeCategoryFocusId(state: MutableState<LiveCategoryId?>, value: String?) {
    state.value = value?.let(::LiveCategoryId)
}

private fun readChannelFocusId(state: MutableState<LiveChannelId?>): String? = state.value?.value

private fun writeChannelFocusId(state: MutableState<LiveChannelId?>, value: String?) {
    state.value = value?.let(::LiveChannelId)
}

private fun readChannelOpenId(state: MutableState<LiveChannelId?>): String? = state.value?.value

private fun writeChannelOpenId(state: MutableState<LiveChannelId?>, value: String?) {
    state.value = value?.let(::LiveChannelId)
}

private fun readLoadingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoadingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPlayingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePlayingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFullscreenFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFullscreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readContextMenuIndex(state: MutableState<Int>): Int = state.value

private fun writeContextMenuIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readContextMenuRow(state: MutableState<LiveChannelRow?>): LiveChannelRow? = state.value

private fun readContextMenuState(state: MutableState<TvContextMenuInputState>): TvContextMenuInputState = state.value

private fun readContextChannelId(state: MutableState<LiveChannelId?>): String? = state.value?.value

private fun writeContextChannelId(state: MutableState<LiveChannelId?>, value: String?) {
    state.value = value?.let(::LiveChannelId)
}

private fun readScrollIndex(state: MutableState<Int>): Int = state.value

private fun writeScrollIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readTimestamp(state: MutableLongState): Long = state.longValue

// Scrolls the category into view when it isn't visible, then focuses it after a frame.
private fun requestCategoryFocus(
    categories: List<LiveCategoryRow>,
    scope: CoroutineScope,
    categoryId: String?,
    categoryFocusId: MutableState<LiveCategoryId?>,
    categoryList: LazyListState,
    categoryFocus: FocusRequester,
) {
    // The ids in the list are non-null, so a null or unknown categoryId never matches. The
    // function then returns without changing focus state or scrolling.
    val categoryIndex = categories.indexOfFirst { it.id.value == categoryId }
    if (categoryIndex < 0) {
        return
    }
    // The focus id is set before the coroutine starts, so the target row is already marked when
    // the list scrolls and recomposes.
    writeCategoryFocusId(categoryFocusId, categories[categoryIndex].id.value)
    scope.launch {
        val categoryLayout = categoryList.layoutInfo
        val isVisible = categoryLayout.visibleItemsInfo.any { it.index == categoryIndex }
        // Scrolling happens only when the row is off screen, so focusing a row that is already
        // visible keeps the list still.
        if (!isVisible) {
            categoryList.scrollToItem(categoryIndex)
        }
        requestAfterFrame(categoryFocus)
    }
}

// Scrolls the channel into view when it isn't visible, then focuses it after a frame.
private fun requestChannelFocus(
    defaultChannelId: String?,
    channels: List<LiveChannelRow>,
    scope: CoroutineScope,
    channelFocusId: MutableState<LiveChannelId?>,
    channelList: LazyListState,
    channelFocus: FocusRequester,
    channelId: String? = defaultChannelId,
) {
    // With no explicit channelId this looks up defaultChannelId. A null or unmatched id makes the
    // whole call a no-op.
    val channelIndex = channels.indexOfFirst { it.id.value == channelId }
    if (channelIndex < 0) {
        return
    }
    // This is set before launching, for the same reason as the category path: the marked row must
    // exist before the scroll and focus run.
    writeChannelFocusId(channelFocusId, channels[channelIndex].id.value)
    scope.launch {
        val channelLayout = channelList.layoutInfo
        val isVisible = channelLayout.visibleItemsInfo.any { it.index == channelIndex }
        if (!isVisible) {
            channelList.scrollToItem(channelIndex)
        }
        requestAfterFrame(channelFocus)
    }
}

/**
 * selectedChannelId defaults to the current selection state. Callers pass a different id when the
 * snapshot must name a channel not yet written to that state.
 */
private fun catalogSnapshot(
    categoryList: LazyListState,
    channelList: LazyListState,
    channelSelectionId: MutableState<LiveChannelId?>,
    query: MutableState<String>,
    secondaryQuery: MutableState<String>,
    searchTarget: MutableState<LiveTvSearchTarget>,
    categoryFilterId: MutableState<LiveCategoryId?>,
    selectedChannelId: String? = readChannelSelectionId(channelSelectionId),
): LiveTvCatalogSnapshot =
    LiveTvCatalogSnapshot(
        query = readQuery(query),
        secondaryQuery = readSecondaryQuery(secondaryQuery),
        categoryFirstVisibleIndex = categoryList.firstVisibleItemIndex,
        categoryFirstVisibleOffset = categoryList.firstVisibleItemScrollOffset,
        channelFirstVisibleIndex = channelList.firstVisibleItemIndex,
        channelFirstVisibleOffset = channelList.firstVisibleItemScrollOffset,
        searchTarget = readSearchTarget(searchTarget),
        categoryFilterId = readCategoryFilterId(categoryFilterId),
        selectedChannelId = selectedChannelId,
    )

private fun activate(
    previewChannelId: LiveChannelId?,
    actions: ForgeCinematicLiveActions,
    categoryList: LazyListState,
    channelList: LazyListState,
    channelSelectionId: MutableState<LiveChannelId?>,
    query: MutableState<String>,
    secondaryQuery: MutableState<String>,
    searchTarget: MutableState<LiveTvSearchTarget>,
    categoryFilterId: MutableState<LiveCategoryId?>,
    channel: LiveChannelRow,
) {
    // The snapshot is taken before dispatching, with the activated channel as its selection. The
    // saved scroll offsets and selection therefore describe the list as it stands at activation.
    val snapshot = catalogSnapshot(
        categoryList = categoryList,
        channelList = channelList,
        channelSelectionId = channelSelectionId,
        query = query,
        secondaryQuery = secondaryQuery,
        searchTarget = searchTarget,
        categoryFilterId = categoryFilterId,
        selectedChannelId = channel.id.value,
    )
    // The branch depends only on the current preview id and this channel's id. Both actions
    // receive the same snapshot.
    when (liveTvChannelCenterAction(previewChannelId, channel.id)) {
        is LiveTvChannelCenterAction.SelectPreview -> actions.selectPreview(channel, snapshot)
        LiveTvChannelCenterAction.OpenFullscreen -> actions.openFullscreen(snapshot)
    }
}

private fun closeContextMenu(
    contextMenuChannel: MutableState<LiveChannelRow?>,
    contextChannelId: MutableState<LiveChannelId?>,
    contextMenuIndex: MutableState<Int>,
    scrollIndex: MutableState<Int>,
    contextMenuState: MutableState<TvContextMenuInputState>,
) {
    // The row is read before it is cleared below. Clearing it first would leave contextChannelId
    // null.
    val channel = readContextMenuRow(contextMenuChannel)
    writeContextChannelId(contextChannelId, channel?.id?.value)
    // The menu's index is copied into scrollIndex before the menu is torn down, so it survives the
    // close.
    writeScrollIndex(scrollIndex, readContextMenuIndex(contextMenuIndex))
    writeContextMenuRow(contextMenuChannel, null)
    // The input state is reset to Armed last, after the row is cleared, so it never pairs an armed
    // menu with a stale channel.
    writeContextMenuState(contextMenuState, TvContextMenuInputState.Armed)
}

private fun readOverlayFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeOverlayFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStatusText(state: MutableState<String>): String = state.value

private fun readSelectedIndex(state: MutableIntState): Int = state.intValue

private fun readAmbientColors(state: MutableState<ForgeAmbientColors>): ForgeAmbientColors = state.value
