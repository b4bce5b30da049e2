/*
 * Serializes VOD playback progress records to a versioned JSON string and restores them into a map
 * keyed by connection and movie. encode writes every record, newest update first, up to
 * MAX_ENTRIES, and decode reads back at most that many. decode builds each VodPlaybackProgress
 * with fallback values for missing numbers and keeps only what VodPlaybackProgressPolicy.normalize
 * returns. A missing or wrong version or records array throws, while single unusable records are
 * skipped.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressKey
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressPolicy
import org.json.JSONArray
import org.json.JSONObject

internal object ProgressCodec {
    private const val VERSION = 1
    private const val MAX_ENTRIES = 250_000

    fun encode(values: Map<VodPlaybackProgressKey, VodPlaybackProgress>): String {
        val records = JSONArray()
        // Sorting newest first means that when more than MAX_ENTRIES exist, the oldest by
        // updatedAtMillis are the ones dropped. Unlike the movie state codec, nothing is filtered
        // out first.
        values.values
            .sortedByDescending { it.updatedAtMillis }
            .take(MAX_ENTRIES)
            .forEach { progress ->
                records.put(
                    JSONObject()
                        .put("connection", progress.key.connectionId.value)
                        .put("movie", progress.key.movieId.value)
                        .put("position", progress.positionMs)
                        .put("duration", progress.durationMs ?: JSONObject.NULL)
                        .put("updated", progress.updatedAtMillis)
                        .put("completed", progress.completed)
                        .put("title", progress.title ?: JSONObject.NULL)
                        .put("poster", progress.posterUrl ?: JSONObject.NULL),
                )
            }
        return JSONObject().put("version", VERSION).put("records", records).toString()
    }

    fun decode(raw: String?): Map<VodPlaybackProgressKey, VodPlaybackProgress> {
        if (raw == null) return emptyMap()
        val root = JSONObject(raw)
        require(root.optInt("version") == VERSION)
        val records = requireNotNull(root.optJSONArray("records"))
        val values = LinkedHashMap<VodPlaybackProgressKey, VodPlaybackProgress>()
        for (index in 0 until minOf(records.length(), MAX_ENTRIES)) {
            val item = records.optJSONObject(index) ?: continue
            val connectionId = ConnectionId.from(item.optString("connection")) ?: continue
            val movieId = VodMovieId(item.optString("movie").takeIf(String::isNotBlank) ?: continue)
            val key = VodPlaybackProgressKey(connectionId, movieId)
            // A missing position or updated becomes -1, and a missing or null duration becomes
            // null. normalize receives these values. A null result drops the record, while a
            // non-null one replaces any earlier record with the same key.
            VodPlaybackProgressPolicy.normalize(
                VodPlaybackProgress(
                    key = key,
                    positionMs = item.optLong("position", -1L),
                    durationMs = item.optLong("duration", -1L).takeUnless { item.isNull("duration") },
                    updatedAtMillis = item.optLong("updated", -1L),
                    completed = item.optBoolean("completed", false),
                    title = item.optionalText("title", 300),
                    posterUrl = item.optionalText("poster", 2_048),
                ),
            )?.let { values[key] = it }
        }
        return values
    }
}
