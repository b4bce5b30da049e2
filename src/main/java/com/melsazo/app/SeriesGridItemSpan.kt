/*
 * Turns a span function that also takes the item into the index-only callback a lazy grid expects.
 * It does this by passing the series found at each index.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.melsazo.app.shared.catalog.series.SeriesItem

private class SeriesGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Any) -> GridItemSpan,
    private val items: List<SeriesItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
