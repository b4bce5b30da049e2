/*
 * Converts the episode playback progress map to and from a versioned JSON document with a records
 * array. encode writes one flat record per value, newest update first, capped at MAX_ENTRIES.
 * decode rebuilds the map keyed by connection and episode, skips malformed records and keeps only
 * what SeriesEpisodePlaybackProgressPolicy.normalize returns.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressKey
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import org.json.JSONArray
import org.json.JSONObject

internal object EpisodeProgressCodec {
    /**
     * decode requires an exact match, and a missing version reads as 0, so a document without one
     * makes decode throw.
     */
    private const val VERSION = 1
    private const val MAX_ENTRIES = 250_000

    fun encode(values: Map<SeriesEpisodePlaybackProgressKey, SeriesEpisodePlaybackProgress>): String {
        val records = JSONArray()
        // Sorting newest first before take drops the least recently updated values when the map
        // exceeds MAX_ENTRIES; for example, 250,001 entries lose the oldest one.
        values.values.sortedByDescending { it.updatedAtMillis }.take(MAX_ENTRIES).forEach { progress ->
            records.put(JSONObject().apply {
                put("connection", progress.key.connectionId.value)
                put("episode", progress.key.episodeId.value)
                // Null fields are stored as JSONObject.NULL, and decode reads that and a missing
                // key alike through isNull.
                put("series", progress.seriesId?.value ?: JSONObject.NULL)
                put("position", progress.positionMs)
                put("duration", progress.durationMs ?: JSONObject.NULL)
                put("updated", progress.updatedAtMillis)
                put("completed", progress.completed)
                put("seriesTitle", progress.seriesTitle ?: JSONObject.NULL)
                put("episodeTitle", progress.episodeTitle ?: JSONObject.NULL)
                put("seasonNumber", progress.seasonNumber ?: JSONObject.NULL)
                put("episodeNumber", progress.episodeNumber ?: JSONObject.NULL)
                put("poster", progress.posterUrl ?: JSONObject.NULL)
            })
        }
        return JSONObject().put("version", VERSION).put("records", records).toString()
    }

    fun decode(raw: String?): Map<SeriesEpisodePlaybackProgressKey, SeriesEpisodePlaybackProgress> {
        if (raw == null) return emptyMap()
        val root = JSONObject(raw)
        // Malformed JSON, a version mismatch or a missing records array throws an exception
        // instead of returning an empty map.
        require(root.optInt("version") == VERSION)
        val records = checkNotNull(root.optJSONArray("records"))
        val output = linkedMapOf<SeriesEpisodePlaybackProgressKey, SeriesEpisodePlaybackProgress>()
        // Reading only the first MAX_ENTRIES records keeps the newest ones, because encode writes
        // them in that order.
        repeat(minOf(records.length(), MAX_ENTRIES)) { index ->
            val item = records.optJSONObject(index) ?: return@repeat
            val connection = ConnectionId.from(item.optString("connection")) ?: return@repeat
            val episodeRaw = item.optString("episode")
            if (episodeRaw.isBlank()) return@repeat
            val key = SeriesEpisodePlaybackProgressKey(connection, SeriesEpisodeId(episodeRaw))
            // A missing position or updated value, or a non-numeric duration, becomes -1 and is
            // left for normalize to handle.
            val progress = SeriesEpisodePlaybackProgress(
                key = key,
                positionMs = item.optLong("position", -1L),
                durationMs = if (item.isNull("duration")) null else item.optLong("duration", -1L),
                updatedAtMillis = item.optLong("updated", -1L),
                completed = item.optBoolean("completed", false),
                seriesId = item.takeUnless { it.isNull("series") || item.optString("series").isBlank() }?.let {
                    SeriesId(item.optString("series"))
                },
                seriesTitle = item.optionalText("seriesTitle", 300),
                episodeTitle = item.optionalText("episodeTitle", 300),
                seasonNumber = if (item.isNull("seasonNumber")) null else item.optInt("seasonNumber"),
                episodeNumber = if (item.isNull("episodeNumber")) null else item.optInt("episodeNumber"),
                posterUrl = item.optionalText("poster", 2_048),
            )
            // A null from normalize drops the record, and a repeated key overwrites the earlier
            // value but keeps its first position in the map.
            SeriesEpisodePlaybackProgressPolicy.normalize(progress)?.let { output[key] = it }
        }
        return output
    }
}
