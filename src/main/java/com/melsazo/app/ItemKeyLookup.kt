/*
 * Maps a grid index to the key of that list item.
 */
package com.melsazo.app

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
