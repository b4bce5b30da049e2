/*
 * Turns an item key function into an index-based one over items.
 */
package com.melsazo.app

private class CategoryManagerItemKey(
    private val key: (ManagerListItem) -> Any,
    private val items: List<ManagerListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
