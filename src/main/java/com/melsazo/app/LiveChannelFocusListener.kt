/*
 * Mirrors a channel row's focus into shared state and also reports the focused channel id through
 * rememberFocusedChannel, alongside the focus flag and the two id holders.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal data class LiveChannelFocusListener(
    private val channel: LiveChannelRow,
    private val rememberFocusedChannel: (LiveChannelId) -> Unit,
    private val channelResultsFocused: MutableState<Boolean>,
    private val focusedChannelId: MutableState<LiveChannelId?>,
    private val channelFocusTargetId: MutableState<LiveChannelId?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Set on every change, so focus loss sets it back to false.
        channelResultsFocused.value = focusState.isFocused
        // On gain only, both ids take this channel's id and the callback gets it; on loss nothing
        // is reported.
        if (focusState.isFocused) {
            focusedChannelId.value = channel.id
            channelFocusTargetId.value = channel.id
            rememberFocusedChannel(channel.id)
        }
    }
}
