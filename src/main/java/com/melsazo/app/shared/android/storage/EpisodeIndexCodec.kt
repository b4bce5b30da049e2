/*
 * Encodes and decodes per-series episode indexes as one versioned JSON document that holds a
 * records array, with one record per connection and series. Both directions share a cap on the
 * total episode count, and either direction marks an index incomplete whenever entries were
 * dropped.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.series.SeriesEpisodeIndex
import com.melsazo.app.shared.preferences.series.SeriesEpisodeIndexEntry
import com.melsazo.app.shared.preferences.series.SeriesEpisodeIndexKey

import org.json.JSONArray
import org.json.JSONObject

internal object EpisodeIndexCodec {
    /**
     * Written into every payload; decode rejects any other value.
     */
    private const val VERSION = 1

    // Upper bound on the total number of episodes stored across all series.
    private const val MAX_EPISODES = 250_000

    /**
     * Series are written in connection-id, then series-id order, and each series' episodes by
     * playbackOrder, all drawing on one budget. Example: with 3 slots left, a series of 5 episodes
     * keeps its first 3 by order and is written with complete false, and any later series are
     * skipped.
     */
    fun encode(values: Map<SeriesEpisodeIndexKey, SeriesEpisodeIndex>): String {
        var remaining = MAX_EPISODES
        val records = JSONArray()
        values.values.asSequence()
            .sortedWith(compareBy({ it.key.connectionId.value }, { it.key.seriesId.value }))
            .forEach { index ->
                if (remaining <= 0) return@forEach
                val episodes = JSONArray()
                index.episodes.asSequence()
                    .sortedBy(SeriesEpisodeIndexEntry::playbackOrder)
                    .take(remaining)
                    .forEach { entry ->
                        episodes.put(
                            JSONObject()
                                .put("episode", entry.episodeId.value)
                                .put("season", entry.seasonNumber)
                                .put("number", entry.episodeNumber ?: JSONObject.NULL)
                                .put("order", entry.playbackOrder),
                        )
                        remaining--
                    }
                records.put(
                    JSONObject()
                        .put("connection", index.key.connectionId.value)
                        .put("series", index.key.seriesId.value)
                        .put("complete", index.isComplete && episodes.length() == index.episodes.size)
                        .put("episodes", episodes),
                )
            }
        return JSONObject().put("version", VERSION).put("records", records).toString()
    }

    /**
     * Null input yields an empty map. Malformed JSON, a different version or a missing records
     * array throws, which readEpisodeIndexes reports as a read error.
     */
    fun decode(raw: String?): Map<SeriesEpisodeIndexKey, SeriesEpisodeIndex> {
        if (raw == null) return emptyMap()
        val root = JSONObject(raw)
        require(root.optInt("version") == VERSION)
        val records = requireNotNull(root.optJSONArray("records"))
        var remaining = MAX_EPISODES
        return LinkedHashMap<SeriesEpisodeIndexKey, SeriesEpisodeIndex>().also { result ->
            for (recordIndex in 0 until records.length()) {
                if (remaining <= 0) break
                // Records that lack a usable connection, a non-blank series id or an episodes
                // array are skipped.
                val record = records.optJSONObject(recordIndex) ?: continue
                val connectionId = ConnectionId.from(record.optString("connection"))
                    ?: continue
                val seriesId = record.optString("series")
                    .takeIf(String::isNotBlank)
                    ?.let(::SeriesId)
                    ?: continue
                val episodes = record.optJSONArray("episodes") ?: continue
                val entries = ArrayList<SeriesEpisodeIndexEntry>(minOf(episodes.length(), remaining))
                // Iterates at most the remaining budget; items skipped below still use up an
                // iteration but not the budget.
                for (episodeIndex in 0 until minOf(episodes.length(), remaining)) {
                    val episode = episodes.optJSONObject(episodeIndex) ?: continue
                    val episodeId = episode.optString("episode")
                        .takeIf(String::isNotBlank)
                        ?.let(::SeriesEpisodeId)
                        ?: continue
                    entries += SeriesEpisodeIndexEntry(
                        episodeId = episodeId,
                        seasonNumber = episode.optInt("season"),
                        episodeNumber = episode.takeIf { !it.isNull("number") }?.optInt("number"),
                        playbackOrder = episode.optInt("order", entries.size).coerceAtLeast(0),
                    )
                    remaining--
                }
                val key = SeriesEpisodeIndexKey(connectionId, seriesId)
                // A later record with the same connection and series replaces the earlier one.
                result[key] = SeriesEpisodeIndex(
                    key = key,
                    episodes = entries.sortedBy(SeriesEpisodeIndexEntry::playbackOrder),
                    isComplete = record.optBoolean("complete") && entries.size == episodes.length(),
                )
            }
        }
    }
}
