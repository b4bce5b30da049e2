/*
 * Records an episode's explicit watched flag under its connection-and-episode key plus the owning
 * series id; constructing one without the flag defaults to watched.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesId

data class SeriesEpisodeUserState(
    val key: SeriesEpisodeUserStateKey,
    val seriesId: SeriesId,
    val explicitlyWatched: Boolean = true,
) {
    // Identifiers are kept out of string output.
    override fun toString(): String =
        "SeriesEpisodeUserState(key=[redacted], seriesId=[redacted], explicitlyWatched=$explicitlyWatched)"
}
