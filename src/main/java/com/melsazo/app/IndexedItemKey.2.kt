/*
 * Adapts a key function taking index and item into the index-only key lambda.
 */
package com.melsazo.app

class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
