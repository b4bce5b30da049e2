/*
 * Publishes the focused card key only once it has stayed unchanged for 600 ms.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** Debounces focus changes before publishing the stable focus. */
private suspend fun collectStableFocus(
    focusedCard: MutableState<String?>,
    latestStableFocus: State<((String?) -> Unit)>,
) {
    // snapshotFlow emits on each state change; collectLatest then cancels any pending delay,
    // restarting the wait.
    snapshotFlow { focusedCard.value }
        .collectLatest { key ->
            delay(600L)
            latestStableFocus.value(key)
        }
}
