/*
 * Validates update URLs and timestamps, and converts manifests to and from JSON.
 * parseUpdateManifest reads each field from a JsonObject with strict type checks. It then passes
 * the values to UpdateManifest, whose init block applies the remaining range checks. Both require
 * failures and errorInvalidManifest throw IllegalArgumentException. encodeUpdateManifest writes
 * the same keys that parseUpdateManifest reads.
 */
package com.melsazo.app.shared.updates

import io.ktor.http.URLProtocol
import io.ktor.http.Url
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

const val UPDATE_MANIFEST_URL: String = "https://app.example/updates/tv/latest.json"

const val UPDATE_MANUAL_ADDRESS: String = "app.example/download/tv"

/**
 * 16384 is the upper bound parseUpdateManifest places on the raw text's length.
 */
const val MAX_UPDATE_MANIFEST_BYTES: Int = 16 * 1024

fun isHttpsUpdateUrl(value: String): Boolean {
    // Whitespace, control characters and backslashes are rejected before parsing, so the parser
    // never has to interpret them.
    if (value.length > 2_048 || value.any { it.isWhitespace() || it.isISOControl() || it == '\\' }) return false
    if (!value.startsWith("https://", ignoreCase = true)) return false

    // Reject URLs whose host part is empty before handing them to the parser.
    val authority = value.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
    if (authority.isBlank()) return false

    return try {
        val url = Url(value)
        url.protocol == URLProtocol.HTTPS && url.host.isNotBlank() && url.user == null && url.password == null
    } catch (e: IllegalArgumentException) {
        false
    } catch (e: IllegalStateException) {
        false
    }
}

internal fun isUpdateTimestamp(value: String): Boolean = try {
    // The length bound comes before parsing; the pattern YYYY-MM-DDTHH:MM:SSZ alone is 20
    // characters.
    if (value.length in 20..40) {
        Instant.parse(value)
        true
    } else {
        false
    }
} catch (e: IllegalArgumentException) {
    false
}

fun parseUpdateManifest(raw: String): UpdateManifest {
    require(raw.length <= MAX_UPDATE_MANIFEST_BYTES)
    val root = Json.parseToJsonElement(raw) as? JsonObject ?: errorInvalidManifest()
    val notes = root["releaseNotes"] as? JsonArray ?: errorInvalidManifest()
    // The note count is checked before any per-note work; UpdateManifest repeats this check on
    // construction.
    require(notes.size <= 10)
    return UpdateManifest(
        latestVersionCode = root.readVersionCode("latestVersionCode"),
        latestVersionName = root.readText("latestVersionName"),
        minimumVersionCode = root.readVersionCode("minimumVersionCode"),
        downloadUrl = root.readText("downloadUrl"),
        publishedAt = root.readText("publishedAt"),
        releaseNotes = notes.map { note ->
            val primitive = note as? JsonPrimitive ?: errorInvalidManifest()
            // A note must be a JSON string; a number or boolean is rejected even though its
            // content would read as text.
            require(primitive.isString)
            primitive.content
        },
    )
}

private fun JsonObject.readText(key: String): String {
    // A missing key, object or array fails the cast. JsonNull is a JsonPrimitive, so it passes the
    // cast but fails the isString check.
    val primitive = this[key] as? JsonPrimitive ?: errorInvalidManifest()
    require(primitive.isString)
    return primitive.content
}

// Version codes must be unquoted positive integers without leading zeros.
private fun JsonObject.readVersionCode(key: String): Int {
    val primitive = this[key] as? JsonPrimitive ?: errorInvalidManifest()
    // For example, 7 passes, while "7", 07, -1, 1.0 and 1e3 fail here. 2147483648 passes the
    // regex, but intOrNull returns null, so errorInvalidManifest is reached.
    require(!primitive.isString && primitive.content.matches(Regex("[1-9][0-9]*")))
    return primitive.intOrNull ?: errorInvalidManifest()
}

private fun errorInvalidManifest(): Nothing = throw IllegalArgumentException("Invalid update manifest")

/**
 * The manifest was already validated on construction, so the output parses back through
 * parseUpdateManifest with the same keys.
 */
fun encodeUpdateManifest(manifest: UpdateManifest): String = buildJsonObject {
    put("latestVersionCode", manifest.latestVersionCode)
    put("latestVersionName", manifest.latestVersionName)
    put("minimumVersionCode", manifest.minimumVersionCode)
    put("downloadUrl", manifest.downloadUrl)
    put("publishedAt", manifest.publishedAt)
    put("releaseNotes", JsonArray(manifest.releaseNotes.map { JsonPrimitive(it) }))
}.toString()
