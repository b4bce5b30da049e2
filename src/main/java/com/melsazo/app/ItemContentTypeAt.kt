/*
 * Adapts a content-type function that takes an item into one that takes an index; an index outside
 * the items list throws.
 */
package com.melsazo.app

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
