/*
 * Maps a list index to its item's content type via the given function.
 */
package com.melsazo.app

private class CategoryManagerItemContentType(
    private val contentType: (ManagerListItem) -> Any,
    private val items: List<ManagerListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
