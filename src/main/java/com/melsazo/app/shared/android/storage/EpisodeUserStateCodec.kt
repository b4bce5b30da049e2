/*
 * Stores the episode states flagged explicitlyWatched as a versioned JSON records array of
 * connection, episode and series ids, and reads them back into a map keyed by connection and
 * episode. encode filters out every other state, so only watched markers are persisted and
 * restored.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.series.SeriesEpisodeUserState
import com.melsazo.app.shared.preferences.series.SeriesEpisodeUserStateKey
import org.json.JSONArray
import org.json.JSONObject

internal object EpisodeUserStateCodec {
    private const val VERSION = 1
    private const val MAX_ENTRIES = 250_000

    fun encode(values: Map<SeriesEpisodeUserStateKey, SeriesEpisodeUserState>): String {
        val records = JSONArray()
        values.values
            .asSequence()
            .filter(SeriesEpisodeUserState::explicitlyWatched)
            .sortedWith(compareBy<SeriesEpisodeUserState> { it.key.connectionId.value }.thenBy { it.key.episodeId.value })
            .take(MAX_ENTRIES)
            .forEach { state ->
                records.put(JSONObject().apply {
                    put("connection", state.key.connectionId.value)
                    put("episode", state.key.episodeId.value)
                    put("series", state.seriesId.value)
                })
            }
        return JSONObject().put("version", VERSION).put("records", records).toString()
    }

    fun decode(raw: String?): Map<SeriesEpisodeUserStateKey, SeriesEpisodeUserState> {
        if (raw == null) return emptyMap()
        val root = JSONObject(raw)
        // A version mismatch, malformed JSON or a missing records array throws an exception rather
        // than yielding an empty map.
        require(root.optInt("version") == VERSION)
        val records = checkNotNull(root.optJSONArray("records"))
        val output = linkedMapOf<SeriesEpisodeUserStateKey, SeriesEpisodeUserState>()
        repeat(minOf(records.length(), MAX_ENTRIES)) { index ->
            val item = records.optJSONObject(index) ?: return@repeat
            // A record is skipped when ConnectionId.from rejects its connection or when its
            // episode or series id is blank or missing. A repeated key keeps the last record's
            // series.
            val connection = ConnectionId.from(item.optString("connection")) ?: return@repeat
            val episode = item.optString("episode").takeIf(String::isNotBlank)
                ?.let(::SeriesEpisodeId) ?: return@repeat
            val series = item.optString("series").takeIf(String::isNotBlank)
                ?.let(::SeriesId) ?: return@repeat
            val key = SeriesEpisodeUserStateKey(connection, episode)
            output[key] = SeriesEpisodeUserState(key, series)
        }
        return output
    }
}
