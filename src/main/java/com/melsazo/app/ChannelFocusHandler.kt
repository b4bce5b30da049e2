/*
 * Focus-change listener for one channel row. It mirrors the row's focus into shared Compose state
 * and notifies the live actions when the row gains focus.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ChannelFocusHandler(
    private val channel: LiveChannelRow,
    private val index: Int,
    private val actions: ForgeCinematicLiveActions,
    private val channelResultsFocused: MutableState<Boolean>,
    private val focusedChannelId: MutableState<LiveChannelId?>,
    private val focusedChannelIndex: MutableState<Int>,
    private val channelFocusTargetId: MutableState<LiveChannelId?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // This is written on both focus gain and focus loss, so leaving any row sets it to false.
        this.channelResultsFocused.value = focusState.isFocused
        if (focusState.isFocused) {
            // These values are written only on gain, so after a blur they still name the last
            // focused row. The local state is set before rememberFocusedChannel is called.
            this.focusedChannelId.value = this.channel.id
            this.focusedChannelIndex.value = this.index
            this.channelFocusTargetId.value = this.channel.id
            this.actions.rememberFocusedChannel(this.channel.id)
        }
    }
}
