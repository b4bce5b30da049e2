/*
 * Hands the search field's focus requester straight to requestAfterFrame.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestSearchFocusAgain(searchFocus: FocusRequester) {
    requestAfterFrame(searchFocus)
}
