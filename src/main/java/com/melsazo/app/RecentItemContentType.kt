/*
 * Adapts an item-based content-type function to index lookup by passing items[index] to it.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem

internal class RecentItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<HomeRecentLiveItem>
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        contentType.invoke(items[index])
}
