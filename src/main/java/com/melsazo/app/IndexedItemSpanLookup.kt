/*
 * Adapts an item-aware span function to the index-only span lambda a lazy grid takes, passing on
 * the scope and looking up the item at each index.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class IndexedItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        `$this$null`: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // items must hold at least as many entries as the grid asks for, or this lookup throws
        // IndexOutOfBoundsException.
        return span(`$this$null`, index, items[index])
    }
}
