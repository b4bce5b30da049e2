/*
 * Renders one channel row for each lazy-list index in the live TV browser and is the counterpart
 * of the category chips. Each row reads its channel from items, compares it with the previewed
 * channel, and receives remembered handler objects for opening, the context action, focus
 * properties, focus changes and preview keys. The open, focus and key handlers get the shared
 * MutableState holders for the queries, the last search, the focused ids and the context input,
 * plus both list states. This lets a row change state that the category list and the owner also
 * read. The channel focus requester is attached to at most one row.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow

import kotlinx.coroutines.CoroutineScope

// Lazy list item content: one channel row of the live TV browser.
internal class ChannelRowItem(
    private val items: List<LiveChannelRow>,
    private val selectedPreviewChannelId: LiveChannelId?,
    private val visibleChannelFocusId: LiveChannelId?,
    private val channelFocus: FocusRequester,
    private val channelResultsFocused: MutableState<Boolean>,
    private val focusedChannelId: MutableState<LiveChannelId?>,
    private val focusedChannelIndex: MutableState<Int?>,
    private val channelFocusTargetId: MutableState<LiveChannelId?>,
    private val rememberFocusedChannel: (LiveChannelRow) -> Unit,
    private val visibleCategories: List<LiveCategoryRow>,
    private val visibleCategoryFocusId: LiveCategoryId?,
    private val categoryFocusTargetId: MutableState<LiveCategoryId?>,
    private val scope: CoroutineScope,
    private val categoryList: LazyListState,
    private val categoryQuery: MutableState<String?>,
    private val channelQuery: MutableState<String?>,
    private val channelList: LazyListState,
    private val lastSearch: MutableState<TvSearchContext?>,
    private val focusedCategoryId: MutableState<LiveCategoryId?>,
    private val openFullscreen: (LiveChannelRow) -> Unit,
    private val selectPreview: (LiveChannelRow, String) -> Unit,
    private val contextInputState: MutableState<AddInputState?>,
    private val contextChannel: MutableState<LiveChannelId?>,
    private val categoryFocus: FocusRequester,
) {
    /**
     * Called once per lazy item, and index must lie within items or items[index] throws. As in the
     * category chips, remember keeps each handler instance until one of its keys changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            val channel = items[index]
            // A row is selected when its id equals the id of the channel currently in the preview.
            val selected = selectedPreviewChannelId == channel.id
            // The context action is rebuilt only when the channel or its two holders change. The
            // focus properties are keyed on index alone and capture categoryFocus, so they stay
            // fixed while the row keeps its position.
            ForgeLiveTvChannelRow(
                channel,
                selected,
                remember(channel, selectedPreviewChannelId, openFullscreen, selectPreview, categoryList, channelList, focusedChannelId, categoryQuery, channelQuery, lastSearch, focusedCategoryId) {
                    // The open action is keyed on every value it captures. A change to the
                    // previewed channel, a callback, a list state or any shared holder therefore
                    // produces a new action that sees current values.
                    ChannelOpenAction(channel, selectedPreviewChannelId, openFullscreen, selectPreview, categoryList, channelList, focusedChannelId, categoryQuery, channelQuery, lastSearch, focusedCategoryId)
                },
                remember(contextInputState, contextChannel, channel) { ChannelContextAction(channel, contextInputState, contextChannel) },
                Modifier
                    .then(if (visibleChannelFocusId != null && channel.id == visibleChannelFocusId) Modifier.focusRequester(channelFocus) else Modifier)
                    .focusProperties(remember(index) { ChannelFocusProperties(index, categoryFocus) })
                    .onFocusChanged(
                        remember(channelResultsFocused, focusedChannelId, channel, focusedChannelIndex, index, channelFocusTargetId, rememberFocusedChannel) {
                            // Receives both the row's channel and its index, so it can write the
                            // focused id and the focused index holders. It also gets
                            // rememberFocusedChannel to report the focused row to the owner.
                            ChannelFocusChanged(
                                channel = channel,
                                index = index,
                                rememberFocusedChannel = rememberFocusedChannel,
                                channelResultsFocused = channelResultsFocused,
                                focusedChannelId = focusedChannelId,
                                focusedChannelIndex = focusedChannelIndex,
                                channelFocusTargetId = channelFocusTargetId,
                            )
                        },
                    )
                    .onPreviewKeyEvent(
                        remember(index, visibleCategories, scope, visibleCategoryFocusId, categoryFocusTargetId, categoryList) {
                            // Connects key presses on a channel row to the category side. It is
                            // keyed on index and the visible categories and receives the category
                            // list state, the category focus target holder, the scope and
                            // categoryFocus.
                            ChannelCategoryKey(index, visibleCategories, scope, visibleCategoryFocusId, categoryFocusTargetId, categoryList, categoryFocus)
                        },
                    ),
            )
    }
}
