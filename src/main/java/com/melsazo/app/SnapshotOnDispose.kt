/*
 * Serves as a disposable effect's cleanup: on dispose it gathers the holder's focused key and both
 * lazy rows' scroll positions into one snapshot for onSnapshot.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

internal class SnapshotOnDispose(
    private val onSnapshot: (ForgeCinematicHomeSnapshot) -> Unit,
    private val holder: FocusKeyHolder,
    private val continueState: LazyListState,
    private val recentState: LazyListState
) : DisposableEffectResult {
    /**
     * Values are read at dispose time, so the snapshot holds the last state. For example, a row
     * whose first visible item is 3, shifted 40 px, gives index 3, offset 40.
     */
    override fun dispose() {
        onSnapshot(
            ForgeCinematicHomeSnapshot(
                focusedKey = holder.key,
                continueIndex = continueState.firstVisibleItemIndex,
                continueOffset = continueState.firstVisibleItemScrollOffset,
                recentIndex = recentState.firstVisibleItemIndex,
                recentOffset = recentState.firstVisibleItemScrollOffset
            )
        )
    }
}
