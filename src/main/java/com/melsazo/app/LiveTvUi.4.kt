package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readRowIndex(state: MutableState<Int>): Int = state.value
internal fun writeRowIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readActiveChannelId(state: MutableState<LiveChannelId?>): LiveChannelId? = state.value
private fun writeActiveChannelId(state: MutableState<LiveChannelId?>, value: LiveChannelId?) {
    state.value = value
}
private fun readPendingIndex(state: MutableState<Int>): Int = state.value
private fun writePendingIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readContextRow(state: MutableState<LiveChannelRow?>): LiveChannelRow? = state.value
private fun readContextMenuState(
    state: MutableState<TvContextMenuInputState>,
): TvContextMenuInputState = state.value

private fun readQueryText(state: MutableState<String>): String = state.value
private fun readFilterText(state: MutableState<String>): String = state.value
private fun readCategoryId(state: MutableState<LiveCategoryId>): LiveCategoryId = state.value
private fun writeCategoryId(state: MutableState<LiveCategoryId>, value: LiveCategoryId) {
    state.value = value
}
internal fun readSearchTarget(state: MutableState<LiveTvSearchTarget>): LiveTvSearchTarget = state.value
private fun readSelectedCategoryId(state: MutableState<LiveCategoryId?>): LiveCategoryId? = state.value
internal fun writeSelectedCategoryId(state: MutableState<LiveCategoryId?>, value: LiveCategoryId?) {
    state.value = value
}
private fun readSelectedChannelId(state: MutableState<LiveChannelId?>): LiveChannelId? = state.value
internal fun writeSelectedChannelId(state: MutableState<LiveChannelId?>, value: LiveChannelId?) {
    state.value = value
}
private fun readFocusedCategoryId(state: MutableState<LiveCategoryId?>): LiveCategoryId? = state.value
internal fun writeFocusedCategoryId(state: MutableState<LiveCategoryId?>, value: LiveCategoryId?) {
    state.value = value
}
private fun readFocusedChannelId(state: MutableState<LiveChannelId?>): LiveChannelId? = state.value
internal fun writeFocusedChannelId(state: MutableState<LiveChannelId?>, value: LiveChannelId?) {
    state.value = value
}
private fun readHighlightedChannelId(state: MutableState<LiveChannelId?>): LiveChannelId? = state.value
private fun writeHighlightedChannelId(state: MutableState<LiveChannelId?>, value: LiveChannelId?) {
    state.value = value
}

internal fun requestCategoryFocus(
    categories: List<LiveCategoryRow>,
    coroutineScope: CoroutineScope,
    targetId: LiveCategoryId?,
    focusedCategoryIdState: MutableState<LiveCategoryId?>,
    categoryListState: LazyListState,
    categoryFocusRequester: FocusRequester,
) {
    // A null or absent targetId makes indexOfFirst return -1, so nothing is written, scrolled or
    // focused.
    val index = categories.indexOfFirst { it.id == targetId }
    if (index < 0) return
    // The focused id is set at once, before the launched scroll, so readers see the new target
    // while scrolling is still pending.
    writeFocusedCategoryId(focusedCategoryIdState, categories[index].id)
    coroutineScope.launch {
        // Scroll only when the target row is not on screen yet.
        if (categoryListState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            // Lazy rows off screen are not composed, so scrolling comes before the focus request.
            // scrollToItem jumps without animation.
            categoryListState.scrollToItem(index)
        }
        categoryFocusRequester.requestLiveFocus()
    }
}

/**
 * This follows the same flow as requestCategoryFocus, but for channels. targetChannelId defaults
 * to initialChannelId, so most callers pass a single id.
 */
private fun requestChannelFocus(
    initialChannelId: LiveChannelId?,
    channels: List<LiveChannelRow>,
    coroutineScope: CoroutineScope,
    focusedChannelIdState: MutableState<LiveChannelId?>,
    channelListState: LazyListState,
    channelFocusRequester: FocusRequester,
    targetChannelId: LiveChannelId? = initialChannelId,
) {
    val index = channels.indexOfFirst { it.id == targetChannelId }
    if (index < 0) return
    writeFocusedChannelId(focusedChannelIdState, channels[index].id)
    coroutineScope.launch {
        // Scroll only when the target row is not on screen yet.
        if (channelListState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            channelListState.scrollToItem(index)
        }
        channelFocusRequester.requestLiveFocus()
    }
}

internal fun searchFocusRequester(
    categorySearchFocusRequester: FocusRequester,
    channelSearchFocusRequester: FocusRequester,
    target: LiveTvSearchTarget?,
): FocusRequester {
    // With no search target, the channel search field gets focus.
    return when (target) {
        null -> channelSearchFocusRequester
        LiveTvSearchTarget.CategorySearch -> categorySearchFocusRequester
        LiveTvSearchTarget.ChannelSearch -> channelSearchFocusRequester
    }
}

/**
 * Each list's scroll position is kept as first visible index plus pixel offset, so it can be
 * restored exactly. selectedChannelId defaults to the focused channel state.
 */
internal fun catalogSnapshot(
    categoryListState: LazyListState,
    channelListState: LazyListState,
    focusedChannelIdState: MutableState<LiveChannelId?>,
    queryState: MutableState<String>,
    filterState: MutableState<String>,
    searchTargetState: MutableState<LiveTvSearchTarget>,
    selectedCategoryIdState: MutableState<LiveCategoryId?>,
    selectedChannelId: LiveChannelId? = readSelectedChannelId(focusedChannelIdState),
): LiveTvCatalogSnapshot = LiveTvCatalogSnapshot(
    queryText = readQueryText(queryState),
    filterText = readFilterText(filterState),
    categoryIndex = categoryListState.firstVisibleItemIndex,
    categoryOffset = categoryListState.firstVisibleItemScrollOffset,
    channelIndex = channelListState.firstVisibleItemIndex,
    channelOffset = channelListState.firstVisibleItemScrollOffset,
    searchTarget = readSearchTarget(searchTargetState),
    focusedCategoryId = readSelectedCategoryId(selectedCategoryIdState),
    focusedChannelId = selectedChannelId,
)

/**
 * Order matters: the active id and pending index come from the context row and its index before
 * the row is cleared. The menu then goes back to Armed.
 */
private fun closeContextMenu(
    contextRowState: MutableState<LiveChannelRow?>,
    activeChannelId: MutableState<LiveChannelId?>,
    contextRowIndex: MutableState<Int>,
    contextMenuTriggerIndex: MutableState<Int>,
    contextMenuState: MutableState<TvContextMenuInputState>,
) {
    // With no context row open, the active channel becomes null.
    writeActiveChannelId(activeChannelId, readContextRow(contextRowState)?.id)
    writePendingIndex(contextMenuTriggerIndex, readRowIndex(contextRowIndex))
    writeContextRow(contextRowState, null)
    writeContextMenuState(contextMenuState, TvContextMenuInputState.Armed)
}
