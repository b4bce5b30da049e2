/*
 * Orders series user states by favorite update time, newest first. The arguments are swapped to
 * get descending order, and a missing time becomes Long.MIN_VALUE so it sorts last.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.preferences.series.SeriesUserState
import kotlin.comparisons.compareValues

private class FavoriteUpdatedAtDescending : Comparator<SeriesUserState> {
    override fun compare(left: SeriesUserState, right: SeriesUserState): Int =
        compareValues(
            right.favoriteUpdatedAtMillis ?: Long.MIN_VALUE,
            left.favoriteUpdatedAtMillis ?: Long.MIN_VALUE,
        )
}
