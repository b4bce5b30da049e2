/*
 * Builds each item's list key by passing its index and item to key.
 */
package com.melsazo.app

internal class ZapRowKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
