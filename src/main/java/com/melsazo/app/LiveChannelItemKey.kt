/*
 * Returns the key that the given function computes from an index and the row stored there.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveChannelRow

private class LiveChannelItemKey(
    private val key: (Int, LiveChannelRow) -> Any,
    private val items: List<LiveChannelRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
