/*
 * Builds a lazy-list key from an item's index and its value.
 */
package com.melsazo.app

class LazyIndexedItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
