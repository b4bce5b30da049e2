/*
 * Hands the filter field's focus requester straight to requestAfterFrame.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestFilterFocus(filterFocus: FocusRequester) {
    requestAfterFrame(filterFocus)
}
