/*
 * Opens a context menu for one channel by recording the menu input state together with the channel
 * it applies to.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ContextMenuInputHandler(
    private val channel: LiveChannelRow,
    private val contextInputState: MutableState<TvContextMenuInputState>,
    private val contextChannel: MutableState<LiveChannelRow?>,
) : (TvContextMenuInputState) -> Unit {
    override fun invoke(inputState: TvContextMenuInputState) {
        // Both holders are written together, so the stored input state always matches the channel
        // stored beside it.
        this.contextInputState.value = inputState
        this.contextChannel.value = this.channel
    }
}
