/*
 * Serializes the saved connection profiles and the last selected profile id to a version 2 JSON
 * document and back. encode writes one record per Xtream or M3u profile and adds serverUrl only
 * for Xtream. decode validates each record through decodeProfile, drops invalid records and
 * duplicate ids, and keeps lastSelectedId only if it names a surviving profile.
 */
package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.domain.connection.ConnectionDisplayName
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionType
import org.json.JSONArray
import org.json.JSONObject

internal object MetadataCodec {
    fun encode(state: MetadataState): String {
        val profiles = JSONArray().apply {
            state.profiles.forEach { profile ->
                put(JSONObject().apply {
                    put("id", profile.id.value)
                    put("type", when (profile) {
                        is MetadataProfile.Xtream -> ConnectionType.Xtream.storageKey
                        is MetadataProfile.M3u -> ConnectionType.M3u.storageKey
                    })
                    put("name", profile.displayName.value)
                    put("createdAt", profile.createdAt.epochMilliseconds)
                    // JSONObject.put with a null value removes the key, so a profile that was
                    // never used has no lastUsedAt. decodeProfile accepts both an absent key and a
                    // JSON null.
                    put("lastUsedAt", profile.lastUsedAt?.epochMilliseconds)
                    if (profile is MetadataProfile.Xtream) put("serverUrl", profile.serverUrl.value)
                })
            }
        }
        return JSONObject()
            .put("version", 2)
            .put("lastSelectedId", state.lastSelectedId?.value)
            .put("profiles", profiles)
            .toString()
    }

    fun decode(raw: String?): MetadataState {
        if (raw == null) return MetadataState()
        val root = JSONObject(raw)
        // Any other version, malformed JSON or a missing profiles array throws an exception.
        require(root.optInt("version") == 2)
        val array = checkNotNull(root.optJSONArray("profiles"))
        val decoded = buildList {
            for (index in 0 until array.length()) {
                decodeProfile(array.optJSONObject(index))?.let { add(it) }
            }
        }.distinctBy(MetadataProfile::id)
        // A selection that points at a dropped or absent profile becomes null instead of a
        // dangling id.
        val last = ConnectionId.from(root.optString("lastSelectedId"))?.takeIf { id ->
            decoded.any { it.id == id }
        }
        return MetadataState(decoded, last)
    }

    private fun decodeProfile(json: JSONObject?): MetadataProfile? {
        // A record is rejected when it lacks createdAt, has an id that ConnectionId.from does not
        // accept, or has a name that is blank after trimming.
        if (json === null || !json.has("createdAt")) return null
        val id = ConnectionId.from(json.optString("id")) ?: return null
        val name = json.optString("name").trim().ifEmpty { return null }
        val created = ConnectionTimestamp(json.optLong("createdAt"))
        val used = if (json.has("lastUsedAt") && !json.isNull("lastUsedAt")) {
            ConnectionTimestamp(json.optLong("lastUsedAt"))
        } else {
            null
        }
        // Xtream profiles also need a serverUrl that normalizeXtreamBaseUrl accepts, and an
        // unknown type yields null.
        return when (json.optString("type")) {
            ConnectionType.Xtream.storageKey -> {
                val url = ConnectionProfileValidator.normalizeXtreamBaseUrl(json.optString("serverUrl"))
                    ?: return null
                MetadataProfile.Xtream(id, ConnectionDisplayName(name), url, created, used)
            }
            ConnectionType.M3u.storageKey -> MetadataProfile.M3u(
                id,
                ConnectionDisplayName(name),
                created,
                used,
            )
            else -> null
        }
    }
}
