/*
 * Sorts movie progress by updatedAtMillis, newest first.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress

// Orders the most recently updated progress first.
internal class VodProgressUpdatedAtComparator : Comparator<VodPlaybackProgress> {
    override fun compare(left: VodPlaybackProgress, right: VodPlaybackProgress): Int {
        // The arguments are swapped to get descending order: with 200 and 100, compareValues(100,
        // 200) is negative, so 200 comes first.
        return compareValues(right.updatedAtMillis, left.updatedAtMillis)
    }
}
