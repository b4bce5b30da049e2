/*
 * Key handler that turns D-pad up and down into focus moves between the search fields and the
 * channel list; each handled key returns true and all others return false.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DpadKeyHandler(
    private val scope: CoroutineScope,
    private val visibleChannels: List<LiveChannelRow>,
    private val lastSearch: MutableState<LiveTvSearchTarget>,
    private val categorySearchFocus: FocusRequester,
    private val channelSearchFocus: FocusRequester,
    private val visibleChannelFocusId: String,
    private val channelFocusTargetId: MutableState<LiveChannelId>,
    private val channelList: LazyListState,
    private val channelFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Up returns to the last used search field, down jumps into the channel list.
        return when {
            event.isInitialLiveDpad(android.view.KeyEvent.KEYCODE_DPAD_UP) -> {
                // lastSearch.value is read inside the launched block, so the search field is
                // chosen when the coroutine runs rather than when the key is pressed.
                scope.launch {
                    requestLiveFocus(searchFocusRequester(categorySearchFocus, channelSearchFocus, lastSearch.value))
                }
                // Returned right after launching, so the key is consumed before focus actually
                // moves.
                true
            }
            event.isInitialLiveDpad(android.view.KeyEvent.KEYCODE_DPAD_DOWN) -> {
                // With no visible channels the key is still consumed but no focus is requested, so
                // down does not pass on to other handling.
                if (visibleChannels.isNotEmpty()) {
                    requestChannelFocus(
                        visibleChannelFocusId,
                        visibleChannels,
                        scope,
                        channelFocusTargetId,
                        channelList,
                        channelFocus
                    )
                }
                true
            }
            else -> false
        }
    }
}
