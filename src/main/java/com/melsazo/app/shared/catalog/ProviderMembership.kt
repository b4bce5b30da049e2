/*
 * Builds a provider item's set of prefixed category ids from the legacy category_id field and the
 * category_ids array, and never returns an empty set.
 */
package com.melsazo.app.shared.catalog

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun JsonObject.providerCategoryIds(prefix: String): Set<String> {
    val legacy = (get("category_id") as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
    val plural = get("category_ids")
    return buildSet {
        if (legacy.isNotEmpty()) add(prefix + legacy)
        if (plural is JsonArray) {
            plural.forEach {
                val value = (it as? JsonPrimitive)?.contentOrNull?.trim()
                // Null, blank or non-primitive entries, and a category_ids that is not an array,
                // add the empty string; if nothing was added, the set is {""}.
                add(if (value.isNullOrEmpty()) "" else prefix + value)
            }
        } else if (plural != null) {
            add("")
        }
        if (isEmpty()) add("")
    }
}
