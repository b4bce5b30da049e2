/*
 * Binds one channel row to the play callback, so invoking it plays that channel.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal data class PlayChannelAction(
    private val play: (LiveChannelRow) -> Unit,
    private val channel: LiveChannelRow,
) : () -> Unit {
    override fun invoke() {
        play(channel)
    }
}
