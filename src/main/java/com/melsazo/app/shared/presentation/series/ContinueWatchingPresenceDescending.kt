/*
 * Splits series-to-decision map entries only by whether a last playback time is set. Rows within
 * the same group stay tied.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.preferences.series.SeriesContinueWatchingDecision
import kotlin.comparisons.compareValues

/**
 * Rows with last playback time first, then rows missing last playback time.
 */
private class ContinueWatchingPresenceDescending
    : Comparator<Map.Entry<SeriesId, SeriesContinueWatchingDecision>> {
    // For Booleans, false sorts before true, so passing right first puts rows with a set time
    // ahead. The times themselves are never compared.
    override fun compare(
        left: Map.Entry<SeriesId, SeriesContinueWatchingDecision>,
        right: Map.Entry<SeriesId, SeriesContinueWatchingDecision>,
    ): Int = compareValues(
        right.value.lastPlaybackAtMillis != null,
        left.value.lastPlaybackAtMillis != null,
    )
}
