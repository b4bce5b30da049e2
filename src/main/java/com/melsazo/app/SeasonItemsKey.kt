/*
 * Adapts an item-based key function to a boxed Int position by looking up items.
 */
package com.melsazo.app

private class SeasonItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any {
    override fun invoke(position: Any?): Any {
        val index = position as Int
        return key(items[index])
    }
}
