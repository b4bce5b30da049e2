/*
 * Maps a list index to the key of the item at that index.
 */
package com.melsazo.app

private class LiveGuideItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
