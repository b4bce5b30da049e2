/*
 * Builds a grid item key from an index by passing the index and the item at that position to the
 * given key function.
 */
package com.melsazo.app

private class IndexedItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
