/*
 * Renders one channel row of a lazy list and wires it to activation, long-press context menu,
 * focus tracking and key navigation. Each composition builds four handler objects from the shared
 * state holders given at construction. It caches them with remember, so they are rebuilt only when
 * their keys change. It then hands them to LiveChannelEntry together with the current clock
 * reading and the tuned flag.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen-wide state holders, lists and focus requesters that every per-index invocation
 * reads, so one instance can serve all rows of the channel list.
 */
internal class LiveChannelItemContent(
    private val items: List<LiveChannelRow>,
    private val selectedPreviewChannelId: LiveChannelId?,
    private val numberWidth: Dp,
    private val focusedChannelIdState: MutableState<LiveChannelId?>,
    private val categoryQueryState: MutableState<String>,
    private val channelQueryState: MutableState<String>,
    private val categoryList: LazyListState,
    private val channelList: LazyListState,
    private val lastSearchState: MutableState<LiveTvSearchTarget?>,
    private val focusedCategoryIdState: MutableState<LiveCategoryId?>,
    private val actions: ForgeCinematicLiveActions,
    private val contextInputStateState: MutableState<TvContextMenuInputState>,
    private val contextChannelState: MutableState<LiveChannelRow?>,
    private val visibleChannelFocusId: LiveChannelId?,
    private val channelFocus: FocusRequester,
    private val channelResultsFocusedState: MutableState<Boolean>,
    private val focusedChannelIndexState: MutableState<Int>,
    private val channelFocusTargetIdState: MutableState<LiveChannelId?>,
    private val scope: CoroutineScope,
    private val visibleCategories: List<LiveCategoryRow>,
    private val visibleCategoryFocusId: LiveCategoryId?,
    private val categoryFocusTargetIdState: MutableState<LiveCategoryId?>,
    private val visibleChannels: List<LiveChannelRow>,
    private val nowMillisState: MutableLongState,
    private val channelSearchFocus: FocusRequester,
    private val categoryFocus: FocusRequester,
    private val watchFocus: FocusRequester,
) {
    // Called once per lazy list item, and index must lie within items, otherwise the lookup below
    // throws.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        // Reading the long state during composition subscribes this item to clock updates, so it
        // recomposes whenever the shared time value changes.
        val nowMillis = nowMillisState.longValue
        val isSelected = row.id == selectedPreviewChannelId
        // The activation handler is rebuilt when the selected preview channel, the row or any
        // listed state holder or list state changes, so it acts on the current selection.
        val openLiveChannel = remember(focusedChannelIdState, categoryQueryState, channelQueryState, categoryList, channelList, lastSearchState, focusedCategoryIdState, selectedPreviewChannelId, actions, row) {
            ActivateChannelAction(
                channel = row,
                selectedPreviewChannelId = selectedPreviewChannelId,
                actions = actions,
                categoryList = categoryList,
                channelList = channelList,
                focusedChannelId = focusedChannelIdState,
                categoryQuery = categoryQueryState,
                channelQuery = channelQueryState,
                lastSearch = lastSearchState,
                focusedCategoryId = focusedCategoryIdState,
            )
        }
        val openLiveChannelContext = remember(contextInputStateState, contextChannelState, row) {
            ContextMenuInputHandler(row, contextInputStateState, contextChannelState)
        }
        val isLiveChannelFocused = row.id == visibleChannelFocusId
        // Only the row whose id equals the visible focus id gets the channel focus requester, so
        // requesting channelFocus lands on that single row while other rows get a plain Modifier.
        val channelFocusModifier = Modifier.then(if (isLiveChannelFocused) Modifier.focusRequester(channelFocus) else Modifier)
        // Keyed on index as well as on the row, because the handler is given this position
        // alongside the focused index state, and a row that moves to another index needs a fresh
        // handler.
        val rememberChannelFocus = remember(channelResultsFocusedState, focusedChannelIdState, row, focusedChannelIndexState, index, channelFocusTargetIdState, actions) {
            ChannelFocusHandler(
                channel = row,
                index = index,
                actions = actions,
                channelResultsFocused = channelResultsFocusedState,
                focusedChannelId = focusedChannelIdState,
                focusedChannelIndex = focusedChannelIndexState,
                channelFocusTargetId = channelFocusTargetIdState,
            )
        }
        // Keyed on the index, the visible category and channel lists and the category focus id, so
        // key navigation works from the lists currently on screen.
        val handleCategoryFocusKeys = remember(scope, index, visibleCategories, visibleCategoryFocusId, categoryFocusTargetIdState, categoryList, visibleChannels) {
            ChannelKeyHandler(
                index = index,
                scope = scope,
                visibleChannels = visibleChannels,
                channelSearchFocus = channelSearchFocus,
                visibleCategories = visibleCategories,
                visibleCategoryFocusId = visibleCategoryFocusId?.value,
                categoryFocusTargetId = categoryFocusTargetIdState,
                categoryList = categoryList,
                categoryFocus = categoryFocus,
                watchFocus = watchFocus,
            )
        }
        // Focus changes go to the focus handler, and key events reach the key handler in the
        // preview pass, before the entry's own key handling.
        LiveChannelEntry(
            row = row,
            nowMillis = nowMillis,
            tuned = isSelected,
            numberWidth = numberWidth,
            onClick = openLiveChannel,
            onLongClick = openLiveChannelContext,
            modifier = channelFocusModifier
                .onFocusChanged(rememberChannelFocus)
                .onPreviewKeyEvent(handleCategoryFocusKeys),
        )
    }
}
