/*
 * Binds one guide row to the play callback, so calling it with no argument plays that row's
 * channel.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveGuideRow

internal class GuideRowPlayAction(
    private val play: (LiveChannelId) -> Unit,
    private val row: LiveGuideRow,
) : () -> Unit {
    override fun invoke() {
        play(row.channelId)
    }
}
