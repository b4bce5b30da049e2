/*
 * Records which series a context-menu input came from: each call stores the given input state,
 * then the captured item, into the two shared states.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.series.SeriesItem

private class SeriesContextMenuInputHandler(
    private val item: SeriesItem,
    private val contextInputState: MutableState<TvContextMenuInputState>,
    private val contextSeries: MutableState<SeriesItem?>
) : (TvContextMenuInputState) -> Unit {
    override fun invoke(inputState: TvContextMenuInputState) {
        // Both writes happen on every call, even if a prior call came from another series item.
        contextInputState.value = inputState
        contextSeries.value = item
    }
}
