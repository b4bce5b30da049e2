/*
 * Draws one channel of a lazy list as a button showing favourite star, number, name and current
 * and next programme titles; clicking plays that channel. On gaining focus it reports the id
 * through rememberFocusedChannel and updates MutableState holders shared with the screen, matching
 * the category list's handling. Pressing Left on any channel scrolls the category list to
 * categoryIndex and then moves focus to categoryFocus.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch

private class LiveChannelRowItem(
    private val items: List<LiveChannelRow>,
    private val visibleChannelFocusId: LiveChannelId?,
    private val channelFocus: FocusRequester,
    private val focusedChannelId: MutableState<LiveChannelId?>,
    private val channelFocusTargetId: MutableState<LiveChannelId?>,
    private val rememberFocusedChannel: (LiveChannelId) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val visibleCategories: List<LiveCategoryRow>,
    private val categoryList: LazyListState,
    private val categoryIndex: Int,
    private val play: (LiveChannelId) -> Unit,
    private val channelResultsFocused: MutableState<Boolean>,
    private val categoryFocus: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        TvButton(
            buildString {
                if (row.isFavorite) {
                    // Example: favourite 5 News, now Headlines, next Sport reads "★ 5 · News" then
                    // "Now: Headlines · Next: Sport" on a second line.
                    append("★ ")
                }
                row.number?.let { append("$it · ") }
                append(row.name)
                row.epg?.now?.let { append("\nNow: ${it.title}") }
                // Next is added even without now, and then it follows the name on the first line.
                row.epg?.next?.let { append(" · Next: ${it.title}") }
            },
            Modifier
                .then(
                    if (visibleChannelFocusId == row.id) {
                        // Only the row matching visibleChannelFocusId carries channelFocus, so
                        // requesting it reaches this button.
                        Modifier.focusRequester(channelFocus)
                    } else {
                        Modifier
                    },
                ).onFocusChanged(
                    remember(
                        focusedChannelId,
                        row,
                        channelFocusTargetId,
                        rememberFocusedChannel,
                    ) {
                        {
                                focusState ->
                            if (focusState.isFocused) {
                                // The caller hears of each focus gain before the shared state
                                // changes.
                                rememberFocusedChannel(row.id)
                                channelResultsFocused.value = true
                                focusedChannelId.value = row.id
                                channelFocusTargetId.value = null
                            } else if (focusedChannelId.value == row.id) {
                                // Only the row still owning the id clears it, so a late blur
                                // cannot erase another row's focus.
                                focusedChannelId.value = null
                            }
                        }
                    },
                ).onPreviewKeyEvent(
                    // Left from a channel jumps back to the category list.
                    remember(coroutineScope, visibleCategories, categoryList, categoryIndex) {
                        { event ->
                            if (event.key == Key.DirectionLeft && event.type == KeyEventType.KeyDown) {
                                // This handler is on every channel row, unlike the category side
                                // where only the selected row jumps.
                                coroutineScope.launch {
                                    categoryList.scrollToItem(categoryIndex)
                                    runCatching {
                                        // The frame wait lets the scrolled category item attach
                                        // categoryFocus; a failing requestFocus is swallowed by
                                        // runCatching.
                                        awaitFrame()
                                        categoryFocus.requestFocus()
                                    }
                                }
                                // Consumes the press immediately so default focus traversal does
                                // not move focus too.
                                true
                            } else {
                                // Other keys and releases pass through.
                                false
                            }
                        }
                    },
                ),
            remember(play, row) {
                { play(row.id) }
            },
        )
    }
}
