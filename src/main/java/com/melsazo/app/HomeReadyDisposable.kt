/*
 * Builds a home screen snapshot when a Compose disposable effect ends, passing the focused key and
 * each list's first visible index and scroll offset to a callback.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class HomeReadyDisposable(
    private val onSnapshot: (HomeTvSnapshot) -> Unit,
    private val continueState: LazyListState,
    private val recentState: LazyListState,
    private val latestFocusedKeyDelegate: State<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // All values are read here at dispose time, so the snapshot holds the final focus and
        // scroll positions.
        onSnapshot(
            HomeTvSnapshot(
                latestFocusedKeyDelegate.value,
                continueState.firstVisibleItemIndex,
                continueState.firstVisibleItemScrollOffset,
                recentState.firstVisibleItemIndex,
                recentState.firstVisibleItemScrollOffset,
            ),
        )
    }
}
