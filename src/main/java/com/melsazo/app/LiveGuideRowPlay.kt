/*
 * Click handler that plays the channel identified by a fixed guide row when invoked.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveGuideRow

private class LiveGuideRowPlay(
    private val play: (LiveChannelId) -> Unit,
    private val row: LiveGuideRow,
) : () -> Unit {
    override fun invoke() {
        play(row.channelId)
    }
}
