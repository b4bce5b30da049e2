/*
 * Compares series user states. It defers to the wrapped comparator, and on a tie orders by the
 * key's series id value, ascending.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.preferences.series.SeriesUserState
import kotlin.comparisons.compareValues

private class FavoriteSeriesIdThenBy(
    private val thenBy: Comparator<SeriesUserState>,
) : Comparator<SeriesUserState> {
    override fun compare(left: SeriesUserState, right: SeriesUserState): Int {
        val previousChain = thenBy.compare(left, right)
        if (previousChain != 0) return previousChain
        // Breaks any remaining ties by id, so states that rank equally still get a fixed order.
        return compareValues(left.key.seriesId.value, right.key.seriesId.value)
    }
}
