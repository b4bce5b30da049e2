/*
 * Wraps a movie comparator so that ties are broken by movie id, giving a stable order among equal
 * entries.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.preferences.vod.VodMovieUserState

internal class VodThenByMovieIdComparator(
    private val thenBy: Comparator<VodMovieUserState>,
) : Comparator<VodMovieUserState> {
    override fun compare(left: VodMovieUserState, right: VodMovieUserState): Int {
        val primary = thenBy.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            // This is reached only when thenBy returns 0. Ids then sort ascending, so the smaller
            // movieId value comes first.
            compareValues(left.key.movieId.value, right.key.movieId.value)
        }
    }
}
