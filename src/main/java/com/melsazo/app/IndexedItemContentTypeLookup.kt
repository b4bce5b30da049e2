/*
 * Gives null as the content type for every index, but still reads items[index] first.
 */
package com.melsazo.app

private class IndexedItemContentTypeLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = null.also { items[index] }
}
