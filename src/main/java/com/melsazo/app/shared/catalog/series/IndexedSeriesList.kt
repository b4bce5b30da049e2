package com.melsazo.app.shared.catalog.series

import kotlin.collections.AbstractList

/**
 * Renders master-list indexes lazily.
 *
 * [indexes] must not be mutated after this view is created.
 */
internal class IndexedSeriesList(
    private val master: List<SeriesItem>,
    private val indexes: IntArray,
) : AbstractList<SeriesItem>(), RandomAccess {
    override val size: Int
        get() = indexes.size

    /**
     * Each read maps through indexes into master; an index past master's end throws here.
     */
    override fun get(index: Int): SeriesItem = master[indexes[index]]
}
