/*
 * Suspending launch block that passes the channel search field's FocusRequester to
 * requestAfterFrame.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class ChannelSearchFocusRequest(
    private val channelSearchFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        requestAfterFrame(this.channelSearchFocus)
    }
}
