/*
 * Turns an index into a key by calling key with that index and the category stored there.
 */
package com.melsazo.app

private class CatalogIndexItemKey(
    private val key: (index: Int, item: ForgeCatalogCategory) -> Any,
    private val items: List<ForgeCatalogCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
