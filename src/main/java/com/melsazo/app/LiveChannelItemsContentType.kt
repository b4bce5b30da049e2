/*
 * Maps a list index to the content type of the channel row at that position.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveChannelRow

private class LiveChannelItemsContentType(
    private val contentType: (LiveChannelRow) -> Any?,
    private val items: List<LiveChannelRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
