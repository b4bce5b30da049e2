/*
 * Resets a positive write-failure count to zero after five seconds; a zero or negative count is
 * left untouched.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun writeFailureSequenceReset(localWriteFailureSequence: MutableIntState) {
    if (localWriteFailureSequence.value > 0) {
        delay(5_000)
        localWriteFailureSequence.value = 0
    }
}
