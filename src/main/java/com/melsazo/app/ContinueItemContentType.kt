/*
 * Adapts an item-based content-type function to index lookup by passing items[index] to it.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem

internal class ContinueItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<HomeContinueWatchingItem>
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        contentType.invoke(items[index])
}
