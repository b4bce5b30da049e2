/*
 * Builds each row's lazy-list key by passing its index and item to key.
 */
package com.melsazo.app

class SettingSelectorKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
