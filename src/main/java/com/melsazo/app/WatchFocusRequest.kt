/*
 * Suspending launch block that passes the watch button's FocusRequester to requestAfterFrame.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class WatchFocusRequest(
    private val watchFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        requestAfterFrame(this.watchFocus)
    }
}
