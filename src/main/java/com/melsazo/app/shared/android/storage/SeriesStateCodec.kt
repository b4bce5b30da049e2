/*
 * Stores users' series favorites as versioned JSON. Encoding keeps only states marked favorite,
 * orders them newest first and caps them at MAX_ENTRIES. Decoding rebuilds a map in which every
 * restored entry is a favorite. Non-favorite states therefore do not survive a round trip, and
 * malformed records are skipped rather than failing the whole decode.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.series.SeriesUserStateKey
import org.json.JSONArray
import org.json.JSONObject

object SeriesStateCodec {
    private const val VERSION = 1
    /**
     * The same cap limits both how many records encode writes and how many decode reads.
     */
    private const val MAX_ENTRIES = 250_000

    fun encode(values: Map<SeriesUserStateKey, SeriesUserState>): String =
        JSONObject()
            .put("version", VERSION)
            .put(
                "records",
                JSONArray().apply {
                    values.values
                        .asSequence()
                        .filter(SeriesUserState::favorite)
                        .sortedWith(
                            compareByDescending<SeriesUserState> { state ->
                                state.favoriteUpdatedAtMillis ?: Long.MIN_VALUE
                            }.thenBy { state -> state.key.seriesId.value },
                        )
                        .take(MAX_ENTRIES)
                        .forEach { state ->
                            put(
                                JSONObject()
                                    .put("connection", state.key.connectionId.value)
                                    .put("series", state.key.seriesId.value)
                                    .put("favoriteUpdated", state.favoriteUpdatedAtMillis ?: JSONObject.NULL),
                            )
                        }
                },
            ).toString()

    fun decode(raw: String?): Map<SeriesUserStateKey, SeriesUserState> {
        // Only a null input gives an empty map. Malformed JSON, a wrong version or a missing
        // records array all throw.
        if (raw == null) return emptyMap()
        val root = JSONObject(raw)
        // optInt yields 0 when "version" is missing, so such payloads fail this check too.
        require(root.optInt("version") == VERSION)
        val records = requireNotNull(root.optJSONArray("records"))
        val decoded = mutableMapOf<SeriesUserStateKey, SeriesUserState>()
        for (index in 0 until minOf(records.length(), MAX_ENTRIES)) {
            val record = records.optJSONObject(index) ?: continue
            // A record with an invalid connection id, a blank series id or a non-object value is
            // skipped.
            val connectionId = ConnectionId.from(record.optString("connection")) ?: continue
            val seriesId = record.optString("series").takeIf(String::isNotBlank) ?: continue
            val key = SeriesUserStateKey(connectionId, SeriesId(seriesId))
            // If two records share a key, the later one overwrites the earlier one.
            decoded[key] = SeriesUserState(
                key = key,
                favorite = true,
                favoriteUpdatedAtMillis = record.takeIf { !it.isNull("favoriteUpdated") }
                    ?.optLong("favoriteUpdated", 0L)
                    ?.coerceAtLeast(0L),
            )
        }
        return decoded
    }
}
