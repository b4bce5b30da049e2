/*
 * Converts one connection's collections and per-item presentation data to and from a versioned
 * JSON string, building and reading kotlinx.serialization JsonElement trees directly. encode
 * writes the collections, their items and an optional presentation array. decode parses that shape
 * back, quietly dropping malformed or duplicate elements. It returns Unreadable only when an
 * exception is thrown or the version is missing or different. On decode, array position is the
 * only source of order: collection order and entry index both come from where each survivor sits
 * after filtering.
 */
package com.melsazo.app.shared.preferences.collections

import com.melsazo.app.shared.domain.connection.ConnectionId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Encode/decode of one connection's collections document. The stored value
 * carries a version; a document that cannot be decoded maps to `Unreadable`.
 */
object CollectionsCodec {
    /** Format version written into and required from every document. */
    const val VERSION = 1

    /** Upper bound of decoded presentation entries per connection. */
    const val MAX_PRESENTATIONS = 512

    /** Encodes null when there are no collections. The presentation array is
     * written only when non-empty. */
    fun encode(
        collections: List<UserCollection>,
        presentations: Map<CollectionItemRef, CollectionPresentation>,
    ): String? {
        // Because this returns before anything is built, a non-empty presentations map is also
        // discarded whenever there are no collections.
        if (collections.isEmpty()) return null
        return buildJsonObject {
            put("version", VERSION)
            put(
                "collections",
                buildJsonArray {
                    collections.forEach { collection ->
                        add(
                            buildJsonObject {
                                put("id", collection.id.value)
                                put("name", collection.name)
                                put("created", collection.createdAtMillis)
                                put("modified", collection.updatedAtMillis)
                                put(
                                    "items",
                                    buildJsonArray {
                                        collection.entries.forEach { entry ->
                                            add(
                                                buildJsonObject {
                                                    put("type", entry.ref.type.storageKey)
                                                    put("id", entry.ref.providerId)
                                                    put("added", entry.addedAtMillis)
                                                },
                                            )
                                        }
                                    },
                                )
                            },
                        )
                    }
                },
            )
            if (presentations.isNotEmpty()) {
                put(
                    "presentation",
                    buildJsonArray {
                        presentations.forEach { (ref, presentation) ->
                            add(
                                buildJsonObject {
                                    put("type", ref.type.storageKey)
                                    put("id", ref.providerId)
                                    // Null title or image leaves the key out; on decode a missing
                                    // key reads back as null through text, so the null survives a
                                    // round trip.
                                    presentation.title?.let { put("title", it) }
                                    presentation.imageUrl?.let { put("image", it) }
                                    put("updated", presentation.updatedAtMillis)
                                },
                            )
                        }
                    },
                )
            }
        }.toString()
    }

    fun decode(connectionId: ConnectionId, raw: String?): DecodedCollections {
        // A null stored value, which is also what encode produces for no collections, decodes as
        // an empty readable result, never as Unreadable.
        if (raw == null) return DecodedCollections.Readable(emptyList())
        return try {
            // jsonObject throws when the root is not an object; the catch below turns that into
            // Unreadable.
            val root = Json.parseToJsonElement(raw).jsonObject
            val version = root["version"]?.jsonPrimitive?.longOrNull
            if (version == null || version != VERSION.toLong()) return DecodedCollections.Unreadable

            val seenIds = mutableSetOf<CollectionId>()
            val collections = (root["collections"] as? JsonArray).orEmpty().mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                val id = obj.text("id")?.let { CollectionId.from(it) } ?: return@mapNotNull null
                // Set.add returns false for an id already seen, so the first collection with a
                // given id wins and later duplicates are dropped with all their items.
                if (!seenIds.add(id)) return@mapNotNull null
                // Whitespace-only or non-string names drop the whole collection; kept names are
                // stored trimmed.
                val name = obj.text("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val seenRefs = mutableSetOf<CollectionItemRef>()
                // Positions are assigned after filtering, so items [A, invalid, B] give A index 0
                // and B index 1 in the CollectionEntry values.
                val entries = (obj["items"] as? JsonArray).orEmpty().mapNotNull { item ->
                    val ref = item as? JsonObject ?: return@mapNotNull null
                    val type = CollectionItemType.fromStorageKey(ref.text("type")) ?: return@mapNotNull null
                    val providerId = ref.text("id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val key = CollectionItemRef(type, providerId)
                    // seenRefs is per collection, so the same item may still appear in several
                    // collections, but only its first occurrence within one collection is kept.
                    if (!seenRefs.add(key)) return@mapNotNull null
                    // A missing or non-numeric timestamp becomes 0, but an object or array here
                    // makes jsonPrimitive throw, which marks the whole document Unreadable.
                    key to (ref["added"]?.jsonPrimitive?.longOrNull ?: 0L)
                }.mapIndexed { index, (ref, added) -> CollectionEntry(ref, index, added) }
                // The 0 is a placeholder; the mapIndexed below replaces it with the collection's
                // position among those kept.
                UserCollection(
                    id = id,
                    connectionId = connectionId,
                    name = name,
                    order = 0,
                    createdAtMillis = obj["created"]?.jsonPrimitive?.longOrNull ?: 0L,
                    updatedAtMillis = obj["modified"]?.jsonPrimitive?.longOrNull ?: 0L,
                    entries = entries,
                )
            }.mapIndexed { index, collection -> collection.copy(order = index) }

            // The sequence stops after MAX_PRESENTATIONS valid pairs, so later elements are never
            // examined. Duplicate refs still count toward that limit, and toMap keeps the last
            // one. For example, 512 copies of one ref yield a single map entry, and any different
            // refs after them are never read.
            val presentations = (root["presentation"] as? JsonArray).orEmpty().asSequence()
                .mapNotNull { element ->
                    val obj = element as? JsonObject ?: return@mapNotNull null
                    val type = CollectionItemType.fromStorageKey(obj.text("type"))
                        ?: return@mapNotNull null
                    val providerId = obj.text("id")?.takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null
                    // The safe cast means a non-primitive updated value falls back to 0 instead of
                    // failing the document as added and created can.
                    val updatedAt = (obj["updated"] as? JsonPrimitive)?.longOrNull ?: 0L
                    val candidate = CollectionPresentation(
                        title = obj.text("title"),
                        imageUrl = obj.text("image"),
                        updatedAtMillis = updatedAt,
                    )
                    // Pairs whose presentation forStorage rejects with null are skipped and do not
                    // count toward the limit.
                    val safe = candidate.forStorage(type = type)
                        ?: return@mapNotNull null
                    CollectionItemRef(type, providerId) to safe
                }.take(MAX_PRESENTATIONS).toMap()
            DecodedCollections.Readable(collections, presentations)
        } catch (_: Exception) {
            // Any exception discards everything decoded so far, so callers never receive a partial
            // result.
            DecodedCollections.Unreadable
        }
    }

    /**
     * Only JSON string primitives count; numbers, booleans, JSON null, objects and arrays all give
     * null.
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
