/*
 * Draws one category of a lazy list as a button labelled with its name and channel count, selected
 * when its id matches the loaded catalog's selected category. Focus changes write into
 * MutableState holders shared with the owning screen: which category has focus, a pending focus
 * target, and whether category results hold focus. Pressing Right on the selected category scrolls
 * the channel list to channelIndex, then moves focus to channelFocus.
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

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCategoryRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch

private class LiveCategoryRowItem(
    private val items: List<LiveCategoryRow>,
    private val selectedCatalog: LiveCatalogScreen.Loaded,
    private val visibleCategoryFocusId: LiveCategoryId?,
    private val categoryFocus: FocusRequester,
    private val focusedCategoryId: MutableState<LiveCategoryId?>,
    private val categoryFocusTargetId: MutableState<LiveCategoryId?>,
    private val visibleChannelFocusId: LiveChannelId?,
    private val coroutineScope: CoroutineScope,
    private val channelList: LazyListState,
    private val channelIndex: Int,
    private val selectCategory: (LiveCategoryId) -> Unit,
    private val categoryResultsFocused: MutableState<Boolean>,
    private val channelFocus: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Out-of-range indices throw, so the lazy list must be sized from this same items list.
        val row = items[index]
        // Example: a row named News with 12 channels reads "News (12)".
        val label = row.name + " (" + row.channelCount + ")"
        val selected = row.id == selectedCatalog.selectedCategoryId
        CategoryButton(
            label,
            selected,
            Modifier
                .then(
                    if (visibleCategoryFocusId == row.id) {
                        // Only the row matching visibleCategoryFocusId gets the requester, so
                        // requesting categoryFocus lands on exactly that button.
                        Modifier.focusRequester(categoryFocus)
                    } else {
                        Modifier
                    },
                ).onFocusChanged(
                    remember(
                        focusedCategoryId,
                        row,
                        categoryFocusTargetId,
                    ) {
                        {
                                focusState ->
                            if (focusState.isFocused) {
                                categoryResultsFocused.value = true
                                focusedCategoryId.value = row.id
                                // Reaching focus clears the pending target; categoryResultsFocused
                                // is only ever set to true here.
                                categoryFocusTargetId.value = null
                            } else if (focusedCategoryId.value == row.id) {
                                // Cleared only while this row still owns the id, so a late blur
                                // cannot erase a newer row's focus.
                                focusedCategoryId.value = null
                            }
                        }
                    },
                ).then(
                    // Right from the selected category jumps to the focused channel.
                    if (selected && visibleChannelFocusId != null) {
                        // The handler exists only on the selected row, and only while a channel
                        // focus id exists.
                        Modifier.onPreviewKeyEvent(
                            remember(coroutineScope, channelList, channelIndex) {
                                { event ->
                                    if (event.key == Key.DirectionRight && event.type == KeyEventType.KeyDown) {
                                        // The scroll and focus move run asynchronously, while
                                        // returning true consumes the key at once so default focus
                                        // search does nothing.
                                        coroutineScope.launch {
                                            channelList.scrollToItem(channelIndex)
                                            runCatching {
                                                // Waiting one frame lets the scrolled-to channel
                                                // item attach channelFocus; runCatching swallows the
                                                // exception requestFocus throws when no item holds
                                                // it.
                                                awaitFrame()
                                                channelFocus.requestFocus()
                                            }
                                        }
                                        true
                                    } else {
                                        // Other keys and key releases pass through.
                                        false
                                    }
                                }
                            },
                        )
                    } else {
                        Modifier
                    },
                ),
            remember(selectCategory, row) {
                { selectCategory(row.id) }
            },
        )
    }
}
