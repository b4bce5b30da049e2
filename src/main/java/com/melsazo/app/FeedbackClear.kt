/*
 * Clears a feedback message three seconds after it appears, and returns at once if none is set.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearFeedbackAfterDelay(feedback: MutableState<String?>) {
    if (feedback.value == null) return
    delay(3_000L)
    feedback.value = null
}
