/*
 * Handles a D-pad right press by scrolling the channel list to a stored index and requesting focus
 * on the channel requester, in the same way as the category handler for left.
 */
package com.melsazo.app

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal data class ChannelRightKeyHandler(
    private val scope: CoroutineScope,
    private val channelList: LazyListState,
    private val channelIndex: Int,
    private val channelFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Only the first key-down of a right press counts, since repeatCount 0 ignores held-key
     * repeats; it returns true to consume that press, otherwise false.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (
            keyEvent.nativeKeyEvent.action == ACTION_DOWN &&
            keyEvent.nativeKeyEvent.keyCode == KEYCODE_DPAD_RIGHT &&
            keyEvent.nativeKeyEvent.repeatCount == 0
        ) {
            scope.launch {
                // Unlike the category handler, there is no emptiness check before scrolling to
                // channelIndex; the focus request waits for the suspending scroll to return.
                channelList.scrollToItem(channelIndex)
                requestFocusAfterComposition(channelFocus)
            }
            return true
        }
        return false
    }
}
