/*
 * Turns an index-and-item key function into one taking a boxed Int position and looking up items.
 */
package com.melsazo.app

private class EpisodeItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any {
    override fun invoke(position: Any?): Any {
        val index = position as Int
        return key(index, items[index])
    }
}
