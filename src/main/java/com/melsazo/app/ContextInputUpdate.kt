/*
 * Stores a context-menu input state together with the channel row that produced it.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ContextInputUpdate(
    private val channel: LiveChannelRow,
    private val contextInputStateState: MutableState<TvContextMenuInputState>,
    private val contextChannelState: MutableState<LiveChannelRow?>,
) : (TvContextMenuInputState) -> Unit {
    /**
     * Each call overwrites both states, pairing the newest input with this row's channel.
     */
    override fun invoke(inputState: TvContextMenuInputState) {
        contextInputStateState.value = inputState
        contextChannelState.value = channel
    }
}
