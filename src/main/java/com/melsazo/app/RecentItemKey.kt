/*
 * Turns an item-based key function into an index-based one using items[index].
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem

internal class RecentItemKey(
    private val key: (Any?) -> Any,
    private val items: List<HomeRecentLiveItem>
) : (Int) -> Any {
    override fun invoke(index: Int) =
        key.invoke(items[index])
}
