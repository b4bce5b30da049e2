/*
 * Actions a zap explorer can emit: change scope, submit a zap command, focus a channel, or close.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.playback.zapping.ZapScope

sealed interface ZapExplorerAction {
    data class Scope(val scope: ZapScope) : ZapExplorerAction

    data class Submit(val command: ZapCommand) : ZapExplorerAction

    data class Focus(val id: LiveChannelId) : ZapExplorerAction

    data object Close : ZapExplorerAction
}
