/*
 * Adapts a span function that takes the span scope, the index and the series item into the
 * two-argument form a lazy grid expects, reading the item from items by index.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.melsazo.app.shared.catalog.series.SeriesItem

class SeriesItemSpan(
    private val span: (LazyGridItemSpanScope, Int, SeriesItem) -> GridItemSpan,
    private val items: List<SeriesItem>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The index must be in range of items, or the lookup throws before span runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(
            scope,
            index,
            items[index],
        )
    }
}
