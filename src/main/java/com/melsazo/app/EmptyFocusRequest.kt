package com.melsazo.app

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// Waits for the next frame, then requests focus on the empty-state target.
private class EmptyFocusRequest(
    private val emptyFocus: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withFrameNanos { }
        // Waiting one frame lets the target attach first, and runCatching drops any exception the
        // focus request throws.
        runCatching {
            emptyFocus.requestFocus()
        }
    }
}
