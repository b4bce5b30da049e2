/*
 * Holds the saved playback state of one episode. Optional display metadata defaults to null.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesId

data class SeriesEpisodePlaybackProgress(
    val key: SeriesEpisodePlaybackProgressKey,
    val positionMs: Long,
    val durationMs: Long?,
    val updatedAtMillis: Long,
    val completed: Boolean,
    val seriesId: SeriesId? = null,
    val seriesTitle: String? = null,
    val episodeTitle: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val posterUrl: String? = null,
) {
    override fun toString(): String {
        // Logs only numbers and flags such as whether duration, series and title are present, and
        // never the key or any title text.
        return "SeriesEpisodePlaybackProgress(key=[redacted], positionMs=$positionMs, durationKnown=${durationMs != null}, updatedAtMillis=$updatedAtMillis, completed=$completed, seriesKnown=${seriesId != null}, metadataPresent=${seriesTitle != null})"
    }
}
