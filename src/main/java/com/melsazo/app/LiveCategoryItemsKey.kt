/*
 * Turns a per-row key function into a key lookup by index over a fixed category list.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveCategoryRow

private class LiveCategoryItemsKey(
    private val key: (LiveCategoryRow) -> Any,
    private val items: List<LiveCategoryRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
