/*
 * Returns the first named field whose value is a JSON string that passes the poster checks. The
 * value must be 1 to 8192 characters after trimming and have a 4- or 5-character scheme. Its
 * authority must contain no '@' and be accepted by normalizeHttpUrl, and no control character or
 * backslash may appear before the fragment.
 */
package com.melsazo.app.shared.catalog

import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A field that is absent, not a string, or rejected makes the search move on to the next field,
 * not stop.
 */
fun JsonObject.catalogPosterReference(fields: List<String>): String? =
    fields.firstNotNullOfOrNull { field ->
        (this[field] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.normalizeCatalogPoster()
    }

private val authorityDelimiters = charArrayOf('/', '?', '#')

private fun String.normalizeCatalogPoster(): String? {
    val candidate = trim().takeIf { it.length in 1..8192 } ?: return null
    val schemeEnd = candidate.indexOf("://")
    if (schemeEnd !in 4..5) return null
    val authorityEnd = candidate.indexOfAny(authorityDelimiters, schemeEnd + 3).takeIf { it >= 0 } ?: candidate.length
    val authority = candidate.substring(0, authorityEnd)
    // Reject authorities carrying userinfo.
    if ('@' in authority || ConnectionProfileValidator.normalizeHttpUrl(authority) == null) return null
    val beforeFragment = candidate.substringBefore('#')
    if (beforeFragment.any { it.isISOControl() || it == '\\' }) return null
    val lowercaseScheme = beforeFragment.substring(0, schemeEnd).lowercase()
    return if (beforeFragment.substring(0, schemeEnd) == lowercaseScheme) beforeFragment
    else lowercaseScheme + beforeFragment.substring(schemeEnd)
}
