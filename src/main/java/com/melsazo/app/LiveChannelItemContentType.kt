/*
 * Returns null as the content type for every valid index, while out-of-range indexes throw.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveChannelRow

private class LiveChannelItemContentType(
    private val items: List<LiveChannelRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val ensureInBounds = items[index]
        return null
    }
}
