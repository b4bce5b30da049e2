/*
 * Wraps a series comparator so that ties are broken by series id, giving a stable order among
 * equal entries.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.preferences.series.SeriesUserState

internal class SeriesThenBySeriesIdComparator(
    private val thenBy: Comparator<SeriesUserState>,
) : Comparator<SeriesUserState> {
    override fun compare(left: SeriesUserState, right: SeriesUserState): Int {
        val primary = thenBy.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            // This is reached only when thenBy reports a tie. Ids then sort ascending, so the
            // smaller seriesId value comes first.
            compareValues(left.key.seriesId.value, right.key.seriesId.value)
        }
    }
}
