package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.preferences.vod.VodMovieUserState

// Orders the most recently favorited first; entries without a timestamp go last.
internal class VodFavoriteUpdatedAtComparator : Comparator<VodMovieUserState> {
    override fun compare(left: VodMovieUserState, right: VodMovieUserState): Int {
        // A null timestamp becomes Long.MIN_VALUE, so it sorts after every real one; two nulls
        // compare equal.
        return compareValues(
            right.favoriteUpdatedAtMillis ?: Long.MIN_VALUE,
            left.favoriteUpdatedAtMillis ?: Long.MIN_VALUE,
        )
    }
}
