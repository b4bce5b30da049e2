package com.melsazo.app

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Waits for the next frame before requesting focus; a failed request is ignored.
internal suspend fun FocusRequester.requestAfterFrame() {
    // Waiting one frame lets the target be composed and attached before focus is requested.
    withFrameNanos { }
    // runCatching drops the exception requestFocus throws when no focus target is attached.
    runCatching { requestFocus() }
}

/**
 * The call form most screens use: requestAfterFrame(requester). Its JVM name differs from the
 * extension's, which has the same JVM signature.
 */
@JvmName("requestAfterFrameOf")
internal suspend fun requestAfterFrame(focusRequester: FocusRequester) = focusRequester.requestAfterFrame()
