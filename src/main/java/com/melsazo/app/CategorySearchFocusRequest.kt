/*
 * Suspending launch block for a coroutine; it hands the category search field's FocusRequester to
 * requestAfterFrame.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class CategorySearchFocusRequest(
    private val categorySearchFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        requestAfterFrame(this.categorySearchFocus)
    }
}
