/*
 * Focus callback for a channel row that records its focus in shared state and reports the channel
 * through rememberFocusedChannel.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ChannelFocusListener(
    private val channel: LiveChannelRow,
    private val index: Int,
    private val rememberFocusedChannel: (LiveChannelId) -> Unit,
    private val channelResultsFocused: MutableState<Boolean>,
    private val focusedChannelId: MutableState<LiveChannelId>,
    private val focusedChannelIndex: MutableState<Int>,
    private val channelFocusTargetId: MutableState<LiveChannelId>
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        // Written on every focus change, so it turns false when this row loses focus.
        channelResultsFocused.value = it.isFocused
        // Id, index and target are only written on gaining focus; for example, focusing the row at
        // index 3 stores 3 along with that row's id.
        if (it.isFocused) {
            focusedChannelId.value = channel.id
            focusedChannelIndex.value = index
            channelFocusTargetId.value = channel.id
            rememberFocusedChannel(channel.id)
        }
    }
}
