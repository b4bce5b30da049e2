/*
 * Key handler for one category result row that hands focus back to the category list through
 * requestCategoryFocus, forwarding the list data, scope and focus state it was built with.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import kotlinx.coroutines.CoroutineScope

internal class CategoryDpadHandler(
    private val index: Int,
    private val visibleCategories: List<LiveCategoryRow>,
    private val scope: CoroutineScope,
    private val visibleCategoryFocusId: String?,
    private val categoryFocusTargetId: MutableState<LiveCategoryId?>,
    private val categoryList: LazyListState,
    private val categoryFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Up from the first row moves focus back to the category list.
        return if (index == 0 && event.nativeKeyEvent.isInitialLiveDpad(android.view.KeyEvent.KEYCODE_DPAD_UP)) {
            requestCategoryFocus(
                visibleCategories,
                scope,
                visibleCategoryFocusId,
                categoryFocusTargetId,
                categoryList,
                categoryFocus
            )
            // Returning true consumes the key, so Compose does not also run its default focus
            // move.
            true
        } else {
            // Any other key, or up on a row past the first, returns false and is left unhandled.
            false
        }
    }
}
