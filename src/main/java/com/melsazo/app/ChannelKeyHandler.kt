/*
 * Key handler for a single channel row, built with its index and the current visible lists. Its
 * boolean result tells Compose whether the event was consumed. Focus moves out of the list are run
 * as coroutines in scope, through small FocusRequester wrappers or requestCategoryFocus. Because
 * index and visibleChannels are fixed at construction, a new handler is needed whenever the list
 * changes.
 */
package com.melsazo.app

import android.view.KeyEvent as NativeKeyEvent

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChannelKeyHandler(
    private val index: Int,
    private val scope: CoroutineScope,
    private val visibleChannels: List<LiveChannelRow>,
    private val channelSearchFocus: FocusRequester,
    private val visibleCategories: List<LiveCategoryRow>,
    private val visibleCategoryFocusId: String?,
    private val categoryFocusTargetId: MutableState<LiveCategoryId?>,
    private val categoryList: LazyListState,
    private val categoryFocus: FocusRequester,
    private val watchFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    // Consumes D-pad moves that leave the channel list: up from the first row goes to the search field,
    // left to the categories, right to the watch button; down on the last row is swallowed.
    override fun invoke(event: KeyEvent): Boolean {
        // For example, UP on row 0 is consumed, but UP on row 3 falls through to the final branch
        // and returns false, which leaves the move to default focus handling.
        val handled = if (event.isDpad(NativeKeyEvent.KEYCODE_DPAD_UP) && this.index == 0) {
            // A focus move starts only when event.isInitial() holds. Events that fail this check
            // are still consumed, so holding the key does not queue up repeated focus requests.
            if (event.isInitial()) {
                this.scope.launch(block = ChannelSearchFocusRequest(this.channelSearchFocus))
            }
            true
        } else if (event.isDpad(NativeKeyEvent.KEYCODE_DPAD_LEFT)) {
            if (event.isInitial()) {
                requestCategoryFocus(
                    this.visibleCategories,
                    this.scope,
                    this.visibleCategoryFocusId,
                    this.categoryFocusTargetId,
                    this.categoryList,
                    this.categoryFocus,
                )
            }
            true
        } else if (event.isDpad(NativeKeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (event.isInitial()) {
                this.scope.launch(block = WatchFocusRequest(this.watchFocus))
            }
            true
        } else {
            // For example, with five visible channels, DOWN on index 4 returns true and focus
            // stays put. If the list is empty, lastIndex is -1 and no index matches.
            event.isDpad(NativeKeyEvent.KEYCODE_DPAD_DOWN) && this.index == visibleChannels.lastIndex
        }
        return handled
    }
}
