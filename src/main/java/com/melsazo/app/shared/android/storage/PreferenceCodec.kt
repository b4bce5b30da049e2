/*
 * Converts per-connection live channel preferences, meaning favorite channel ids and recently
 * played channels, to and from a versioned JSON string. encode normalizes each connection's
 * preferences and writes them under a connections object keyed by the connection id value. decode
 * reverses this, rebuilding each connection's LiveChannelPreferences and normalizing it again. A
 * null input decodes to an empty PreferenceState. Malformed JSON, a missing or different version,
 * or a missing connections object throws, while smaller problems only skip the affected piece.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.live.LiveChannelPreferences
import com.melsazo.app.shared.preferences.live.LivePlaybackStartedAt
import com.melsazo.app.shared.preferences.live.RecentLiveChannel
import com.melsazo.app.shared.preferences.live.normalized
import org.json.JSONArray
import org.json.JSONObject

internal object PreferenceCodec {
    private const val VERSION = 1

    fun encode(state: AndroidLiveChannelPreferences.PreferenceState): String =
        JSONObject().apply {
            put("version", VERSION)
            put(
                "connections",
                JSONObject().also { connections ->
                    state.entries.forEach { (connectionId, stored) ->
                        val preferences = stored.normalized()
                        val favorites = preferences.favorites
                            .map(LiveChannelId::value)
                        connections.put(
                            connectionId.value,
                            JSONObject().apply {
                                put("favorites", JSONArray(favorites))
                                    put(
                                        "recent",
                                        JSONArray(
                                            preferences.recent.map { recent ->
                                                JSONObject().apply {
                                                    put("id", recent.channelId.value)
                                                    put("startedAt", recent.startedAt.epochMilliseconds)
                                                    // Absent values are written as explicit JSON null
                                                    // rather than left out, and decode treats null and a
                                                    // missing key alike for number.
                                                    put("name", recent.channelName ?: JSONObject.NULL)
                                                    put("number", recent.channelNumber ?: JSONObject.NULL)
                                                    put("logo", recent.logoUrl ?: JSONObject.NULL)
                                                }
                                            },
                                        ),
                                    )
                            },
                        )
                    }
                },
            )
        }.toString()

    fun decode(raw: String?): AndroidLiveChannelPreferences.PreferenceState {
        val state = raw ?: return AndroidLiveChannelPreferences.PreferenceState()
        val root = JSONObject(state)
        // optInt gives 0 when version is absent or not numeric, so such input fails this check
        // with IllegalArgumentException.
        require(root.optInt("version") == VERSION)
        val connections = requireNotNull(root.optJSONObject("connections"))
        val entries = mutableMapOf<ConnectionId, LiveChannelPreferences>()
        val keys = connections.keys()
        while (keys.hasNext()) {
            val rawConnectionId = keys.next()
            // A key that ConnectionId.from rejects, or a value that is not a JSON object, skips
            // just that connection.
            val connectionId = ConnectionId.from(rawConnectionId) ?: continue
            val content = connections.optJSONObject(rawConnectionId) ?: continue
            val favorites = content.optJSONArray("favorites").jsonStrings()
                .map(::LiveChannelId)
            val recent = buildList {
                val values = content.optJSONArray("recent")
                if (values != null) {
                    for (index in 0 until values.length()) {
                        val item = values.optJSONObject(index) ?: continue
                        // A recent entry without a non-blank id is skipped. Other fields fall back
                        // instead: startedAt to 0, and number to null when it is missing or JSON
                        // null.
                        val channelId = item.optString("id").takeIf(String::isNotBlank) ?: continue
                        add(
                            RecentLiveChannel(
                                channelId = LiveChannelId(channelId),
                                startedAt = LivePlaybackStartedAt(item.optLong("startedAt", 0L)),
                                channelName = item.optionalText("name", 300),
                                channelNumber = if (item.isNull("number")) null else item.optInt("number"),
                                logoUrl = item.optionalText("logo", 2_048),
                            ),
                        )
                    }
                }
            }
            // A connection with no favorites and no usable recent entries still gets an entry
            // here, and like the encode side it passes through normalized.
            entries[connectionId] = LiveChannelPreferences(favorites, recent).normalized()
        }
        return AndroidLiveChannelPreferences.PreferenceState(entries)
    }

    /**
     * The string entries of a JSON array, in order. A missing array gives an empty list; blank
     * and non-string entries are skipped.
     */
    private fun JSONArray?.jsonStrings(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index -> (opt(index) as? String)?.takeIf(String::isNotBlank) }
    }
}
