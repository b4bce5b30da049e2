package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveCategoryRow

/**
 * Builds a lazy-list key by passing each index and its row to key.
 */
internal class LiveIndexItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<LiveCategoryRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
