/*
 * Adapts a per-item key lambda to an index-based lookup into the given list.
 */
package com.melsazo.app

class GuideCategoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
