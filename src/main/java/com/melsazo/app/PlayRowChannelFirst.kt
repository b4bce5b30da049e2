/*
 * A no-argument action that passes the captured row's channel id to the play callback when
 * invoked.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveGuideRow

private class PlayRowChannelFirst(
    private val play: (LiveChannelId) -> Unit,
    private val row: LiveGuideRow,
) : () -> Unit {
    override fun invoke() {
        play(row.channelId)
    }
}
