/*
 * Compares series-to-decision map entries. It defers to the wrapped comparator, and on a tie
 * orders by each series' position in the supplied index map, lowest first.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.preferences.series.SeriesContinueWatchingDecision
import kotlin.comparisons.compareValues

private class ContinueWatchingMasterIndexThenBy(
    private val thenBy: Comparator<Map.Entry<SeriesId, SeriesContinueWatchingDecision>>,
    private val masterIndexBySeries: Map<SeriesId, Int>,
) : Comparator<Map.Entry<SeriesId, SeriesContinueWatchingDecision>> {
    override fun compare(
        left: Map.Entry<SeriesId, SeriesContinueWatchingDecision>,
        right: Map.Entry<SeriesId, SeriesContinueWatchingDecision>,
    ): Int {
        val previousChain = thenBy.compare(left, right)
        if (previousChain != 0) return previousChain
        // A series missing from the map counts as Int.MAX_VALUE. It therefore falls after every
        // indexed series, and two missing series compare equal.
        return compareValues(
            masterIndexBySeries[left.key] ?: Int.MAX_VALUE,
            masterIndexBySeries[right.key] ?: Int.MAX_VALUE,
        )
    }
}
