/*
 * Wraps a focus requester as a suspend block that ignores its scope argument and passes the
 * requester to requestFocusAfterComposition.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class PlayFocusRequest(
    private val playFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        requestFocusAfterComposition(playFocus)
    }
}
