/*
 * Adapts an item-based content-type function to a boxed Int position by looking up items.
 */
package com.melsazo.app

private class SeasonItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Any?) -> Any? {
    override fun invoke(position: Any?): Any? {
        val index = position as Int
        return contentType(items[index])
    }
}
