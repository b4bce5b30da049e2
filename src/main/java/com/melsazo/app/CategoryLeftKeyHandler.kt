/*
 * Handles a D-pad left press by scrolling the category list to a stored row index and then
 * requesting focus on that row's focus requester. Being a data class, two handlers built from
 * equal fields compare equal, so an unchanged handler is equal to the previous one.
 */
package com.melsazo.app

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import com.melsazo.app.shared.presentation.live.LiveCategoryRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal data class CategoryLeftKeyHandler(
    private val scope: CoroutineScope,
    private val visibleCategories: List<LiveCategoryRow>,
    private val categoryList: LazyListState,
    private val categoryIndex: Int,
    private val categoryFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Only the first key-down qualifies: repeatCount 0 filters the repeats sent while left is
     * held, so one press launches one scroll-and-focus job. A qualifying press returns true even
     * when nothing ends up scrolled; every other event returns false and passes on.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (
            keyEvent.nativeKeyEvent.action == ACTION_DOWN &&
            keyEvent.nativeKeyEvent.keyCode == KEYCODE_DPAD_LEFT &&
            keyEvent.nativeKeyEvent.repeatCount == 0
        ) {
            scope.launch {
                // This check runs inside the coroutine, after the event was already consumed, so
                // an empty category list just skips the scroll and focus request.
                if (visibleCategories.isEmpty()) {
                    return@launch
                }
                // scrollToItem suspends, so the focus request below runs only after the scroll to
                // categoryIndex returns.
                categoryList.scrollToItem(categoryIndex)
                requestFocusAfterComposition(categoryFocus)
            }
            return true
        }
        return false
    }
}
