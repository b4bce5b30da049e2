/*
 * Adapts a key function that takes an item into one that takes an index; an index outside the
 * items list throws.
 */
package com.melsazo.app

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
