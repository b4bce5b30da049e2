package com.melsazo.app.shared.epg.search

/**
 * The relevance ordering. A single stable lexicographic tuple:
 * bucket → match rank → sort time → channel → title → stop.
 *
 * A [java.util.Comparator] so it plugs straight into the bounded top-K.
 */
object EpgSearchOrdering : Comparator<EpgSearchRow> {

    /**
     * Each key decides only when all earlier keys tie; rows equal on all six return 0.
     */
    override fun compare(a: EpgSearchRow, b: EpgSearchRow): Int {
        a.bucket.compareTo(b.bucket).let { if (it != 0) return it }
        a.rank.compareTo(b.rank).let { if (it != 0) return it }
        a.sortTime.compareTo(b.sortTime).let { if (it != 0) return it }
        a.epgChannelId.value.compareTo(b.epgChannelId.value).let { if (it != 0) return it }
        a.title.compareTo(b.title).let { if (it != 0) return it }
        return a.stopMillis.compareTo(b.stopMillis)
    }

    /**
     * Bucket-dependent sort time used by the ordering. Bucket 2 sorts by the negated start
     * time (newest first); every other bucket sorts by the start time.
     */
    fun sortTime(bucket: Int, startMillis: Long): Long = when (bucket) {
        // Negating reverses order: starts 1000 and 2000 become -1000 and -2000, so 2000 sorts
        // first.
        2 -> -startMillis
        else -> startMillis
    }
}
