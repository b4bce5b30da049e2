/*
 * Submits a zap to this row's channel through whatever function act holds at the time of the call,
 * not when the action was built.
 */
package com.melsazo.app

import androidx.compose.runtime.State
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ZapRowSubmitAction(private val row: LiveChannelRow, private val act: State<(ZapExplorerAction) -> Unit>) : () -> Unit {
    override fun invoke() {
        act.value(ZapExplorerAction.Submit(ZapCommand.Channel(row.id)))
    }
}
