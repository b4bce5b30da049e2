/*
 * Wraps one call to requestCategoryFocus in a no-argument callback, so category focus can be
 * requested later. The visible categories and focus id are fixed when the object is created, while
 * the target id holder, list state and FocusRequester are shared with the caller.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.presentation.live.LiveCategoryRow

import kotlinx.coroutines.CoroutineScope

internal class RequestCategoryFocusAction(
    private val visibleCategories: List<LiveCategoryRow>,
    private val scope: CoroutineScope,
    private val visibleCategoryFocusId: String,
    private val categoryFocusTargetId: MutableState<LiveCategoryId?>,
    private val categoryList: LazyListState,
    private val categoryFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // Arguments are forwarded in the constructor's order.
        requestCategoryFocus(
            this.visibleCategories, this.scope, this.visibleCategoryFocusId, this.categoryFocusTargetId, this.categoryList, this.categoryFocus,
        )
    }
}
