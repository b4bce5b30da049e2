/*
 * Serializes per-movie favorite and watched flags to a versioned JSON string and reads them back
 * into a map keyed by connection and movie. encode keeps only states with at least one flag set,
 * orders them and writes at most MAX_ENTRIES records. decode throws on a missing or different
 * version or a missing records array, but skips single records it cannot use, so one bad entry
 * does not lose the rest.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateKey
import org.json.JSONArray
import org.json.JSONObject

internal object MovieStateCodec {
    private const val VERSION = 1
    private const val MAX_ENTRIES = 250_000

    fun encode(values: Map<VodMovieUserStateKey, VodMovieUserState>): String {
        val records = JSONArray()
        values.values
            .asSequence()
            .filter { it.favorite || it.explicitlyWatched }
            .sortedWith(
                compareByDescending<VodMovieUserState> { it.favoriteUpdatedAtMillis ?: Long.MIN_VALUE }
                    .thenBy { it.key.movieId.value },
            )
            .take(MAX_ENTRIES)
            .forEach { state ->
                records.put(
                    JSONObject()
                        .put("connection", state.key.connectionId.value)
                        .put("movie", state.key.movieId.value)
                        .put("favorite", state.favorite)
                        .put("favoriteUpdated", state.favoriteUpdatedAtMillis ?: JSONObject.NULL)
                        .put("watched", state.explicitlyWatched),
                )
            }
        return JSONObject().put("version", VERSION).put("records", records).toString()
    }

    fun decode(raw: String?): Map<VodMovieUserStateKey, VodMovieUserState> {
        if (raw == null) return emptyMap()
        val root = JSONObject(raw)
        require(root.optInt("version") == VERSION)
        val records = requireNotNull(root.optJSONArray("records"))
        val values = LinkedHashMap<VodMovieUserStateKey, VodMovieUserState>()
        for (index in 0 until minOf(records.length(), MAX_ENTRIES)) {
            val item = records.optJSONObject(index) ?: continue
            val connectionId = ConnectionId.from(item.optString("connection")) ?: continue
            val movieId = VodMovieId(item.optString("movie").takeIf(String::isNotBlank) ?: continue)
            val favorite = item.optBoolean("favorite", false)
            val watched = item.optBoolean("watched", false)
            if (!favorite && !watched) continue
            val key = VodMovieUserStateKey(connectionId, movieId)
            // A repeated key overwrites the earlier value. The timestamp is kept only for
            // favorites whose field is present and not JSON null, and isNull covers both cases.
            // Negative values clamp to 0, so -5 becomes 0, while favorite=false always gives null.
            values[key] = VodMovieUserState(
                key = key,
                favorite = favorite,
                favoriteUpdatedAtMillis = item.optLong("favoriteUpdated", 0L)
                    .takeIf { favorite && !item.isNull("favoriteUpdated") }
                    ?.coerceAtLeast(0L),
                explicitlyWatched = watched,
            )
        }
        return values
    }
}
