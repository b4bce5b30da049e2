/*
 * Compares series-to-decision map entries. It defers to the wrapped comparator, and on a tie
 * orders by the series id's value in ascending natural order.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.preferences.series.SeriesContinueWatchingDecision
import kotlin.comparisons.compareValues

private class ContinueWatchingSeriesIdThenBy(
    private val thenBy: Comparator<Map.Entry<SeriesId, SeriesContinueWatchingDecision>>,
) : Comparator<Map.Entry<SeriesId, SeriesContinueWatchingDecision>> {
    override fun compare(
        left: Map.Entry<SeriesId, SeriesContinueWatchingDecision>,
        right: Map.Entry<SeriesId, SeriesContinueWatchingDecision>,
    ): Int {
        val previousChain = thenBy.compare(left, right)
        if (previousChain != 0) return previousChain
        // After this step, only entries whose id values compare equal still tie.
        return compareValues(left.key.value, right.key.value)
    }
}
