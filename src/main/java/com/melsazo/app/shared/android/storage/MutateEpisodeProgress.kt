/*
 * Rewrites the stored episode progress payload by decoding it, passing the whole map to a caller's
 * function, and encoding the result back under the same key.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.preferences.core.MutablePreferences

import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressKey

internal fun MutablePreferences.mutateEpisodeProgress(
    change: (Map<SeriesEpisodePlaybackProgressKey, SeriesEpisodePlaybackProgress>) -> Map<SeriesEpisodePlaybackProgressKey, SeriesEpisodePlaybackProgress>,
) {
    // The returned map replaces the stored one outright, so any entry that change leaves out is
    // deleted.
    val updated = change(EpisodeProgressCodec.decode(get(AndroidVodPlaybackProgressRepository.episodePayloadKey)))

    set(AndroidVodPlaybackProgressRepository.episodePayloadKey, EpisodeProgressCodec.encode(updated))
}
