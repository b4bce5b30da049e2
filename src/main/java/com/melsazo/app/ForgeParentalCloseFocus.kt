/*
 * Asks the close requester for focus, swallowing any thrown failure.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestCloseFocus(close: FocusRequester) {
    runCatching { close.requestAfterFrame() }
}
