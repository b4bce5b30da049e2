/*
 * Sealed set of zapping requests: step in a direction, enter a number, the Last object, or pick a
 * channel id.
 */
package com.melsazo.app.shared.playback.zapping

import com.melsazo.app.shared.catalog.live.LiveChannelId

sealed interface ZapCommand {
    data class Step(val direction: ZapDirection) : ZapCommand

    data class Number(val number: Int) : ZapCommand

    data object Last : ZapCommand

    data class Channel(val id: LiveChannelId) : ZapCommand
}
