/*
 * Sorts episode progress by updatedAtMillis, newest first.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress

// Orders the most recently updated progress first.
internal class SeriesProgressUpdatedAtComparator : Comparator<SeriesEpisodePlaybackProgress> {
    override fun compare(left: SeriesEpisodePlaybackProgress, right: SeriesEpisodePlaybackProgress): Int {
        // The arguments are swapped to get descending order: with 200 and 100, compareValues(100,
        // 200) is negative, so 200 sorts first. Equal times return 0.
        return compareValues(right.updatedAtMillis, left.updatedAtMillis)
    }
}
