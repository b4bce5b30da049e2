/*
 * Adapts a span function that needs the collection into the grid's span lambda, looking up
 * items[index]; an index outside items throws.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.melsazo.app.shared.preferences.collections.UserCollection

private class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, UserCollection) -> GridItemSpan,
    private val items: List<UserCollection>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, index, items[index])
}
