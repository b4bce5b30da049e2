/*
 * Maps a list index to the key of the channel row at that position.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveChannelRow

private class LiveChannelItemsKey(
    private val key: (LiveChannelRow) -> Any,
    private val items: List<LiveChannelRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
