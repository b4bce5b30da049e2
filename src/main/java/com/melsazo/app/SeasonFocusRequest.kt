/*
 * Wraps the season focus requester as a suspend block that ignores its scope argument and passes
 * the requester to requestAfterFrame.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class SeasonFocusRequest(
    private val seasonFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        requestAfterFrame(seasonFocus)
    }
}
