/*
 * Turns CategoryPreferences into a compact JSON string and back using the kotlinx.serialization
 * JSON tree API. encode writes only non-default data: empty lists and maps are left out, and each
 * category entry carries alias only when it is set and hidden or pinned only when true. decode
 * fills every missing key or flag with its default, so the sparse output reads back as the same
 * values. Input that is not valid JSON, or that has the wrong element types, makes decode throw
 * instead of falling back to defaults.
 */
package com.melsazo.app.shared.preferences.category

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object CategoryPreferencesCodec {
    fun encode(preferences: CategoryPreferences): String? {
        // Null means there is nothing worth storing, and decode maps null back to the default
        // preferences.
        if (preferences == CategoryPreferences()) return null
        return buildJsonObject {
            if (preferences.order.isNotEmpty()) {
                putJsonArray("order") {
                    preferences.order.forEach { id -> add(JsonPrimitive(id)) }
                }
            }
            if (preferences.customizations.isNotEmpty()) {
                putJsonObject("categories") {
                    preferences.customizations.forEach { (id, customization) ->
                        putJsonObject(id) {
                            customization.alias?.let { put("alias", it) }
                            if (customization.hidden) put("hidden", true)
                            if (customization.pinned) put("pinned", true)
                        }
                    }
                }
            }
        }.toString()
    }

    fun decode(raw: String?): CategoryPreferences {
        if (raw == null) return CategoryPreferences()
        // Throws if raw is not valid JSON or if its root is not an object.
        val root = Json.parseToJsonElement(raw).jsonObject
        val categoriesJson = root["categories"]?.jsonObject.orEmpty()
        val customizations = categoriesJson.mapValues { (_, element) ->
            val json = element.jsonObject
            CategoryCustomization(
                alias = json["alias"]?.jsonPrimitive?.content,
                hidden = json["hidden"]?.jsonPrimitive?.boolean == true,
                pinned = json["pinned"]?.jsonPrimitive?.boolean == true,
            )
        }
        // Ids are read through content, so each one keeps its raw string form. A missing "order"
        // gives an empty list.
        val order = root["order"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        return CategoryPreferences(customizations = customizations, order = order)
    }
}
