/*
 * Compares series-to-decision map entries. It first defers to the wrapped comparator, and only
 * when that returns 0 does it order by last playback time, most recent first.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.preferences.series.SeriesContinueWatchingDecision
import kotlin.comparisons.compareValues

private class ContinueWatchingLastPlaybackThenByDescending(
    private val thenByDescending: Comparator<Map.Entry<SeriesId, SeriesContinueWatchingDecision>>,
) : Comparator<Map.Entry<SeriesId, SeriesContinueWatchingDecision>> {
    override fun compare(
        left: Map.Entry<SeriesId, SeriesContinueWatchingDecision>,
        right: Map.Entry<SeriesId, SeriesContinueWatchingDecision>,
    ): Int {
        val previousChain = thenByDescending.compare(left, right)
        if (previousChain != 0) return previousChain
        // The arguments are swapped to get descending order. A null time becomes Long.MIN_VALUE
        // and sorts last. For example, left 500 and right 900 gives a positive result, so right
        // goes first.
        return compareValues(
            right.value.lastPlaybackAtMillis ?: Long.MIN_VALUE,
            left.value.lastPlaybackAtMillis ?: Long.MIN_VALUE,
        )
    }
}
