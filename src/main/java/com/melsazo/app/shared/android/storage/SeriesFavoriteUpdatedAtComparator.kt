package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.preferences.series.SeriesUserState

// Orders the most recently favorited first; entries without a timestamp go last.
internal class SeriesFavoriteUpdatedAtComparator : Comparator<SeriesUserState> {
    override fun compare(left: SeriesUserState, right: SeriesUserState): Int {
        // A null timestamp becomes Long.MIN_VALUE, placing it after every real one; two nulls tie.
        return compareValues(
            right.favoriteUpdatedAtMillis ?: Long.MIN_VALUE,
            left.favoriteUpdatedAtMillis ?: Long.MIN_VALUE,
        )
    }
}
