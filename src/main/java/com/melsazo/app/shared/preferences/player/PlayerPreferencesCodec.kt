/*
 * Converts device and account player preferences to and from compact JSON strings. Encoding
 * sanitizes the value first and returns null when the result equals the default instance, so
 * default settings need no stored text. Decoding goes through parse, which yields null for null,
 * blank, malformed or non-object input. Each field is then read by a typed helper that rejects the
 * wrong JSON type, and every missing, mistyped or out-of-range field falls back to its own
 * default. The version is written but never read back.
 */
package com.melsazo.app.shared.preferences.player

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object PlayerPreferencesCodec {
    const val VERSION = 1

    /**
     * Same bounds as the coerceIn(50, 200) in sanitized(), but decoding rejects rather than
     * clamps, so a stored 250 becomes the default size, not 200.
     */
    private val SIZE_RANGE = 50..200

    fun encodeDevice(value: DevicePlayerPreferences): String? {
        val sanitized = value.sanitized()
        // The comparison is made after sanitizing, so values that sanitize to the defaults also
        // encode as null, and decodeDevice(null) returns that default instance.
        if (sanitized == DevicePlayerPreferences()) return null
        return buildJsonObject {
            put("version", VERSION)
            put("pictureMode", sanitized.pictureMode.storageKey)
            // The stored key differs from the property name; decodeDevice reads the same literal,
            // so both must change together.
            put("skipBackSeconds", sanitized.skipBackwardSeconds)
            put("skipForwardSeconds", sanitized.skipForwardSeconds)
            putJsonObject("subtitleStyle") {
                sanitized.subtitleStyle.let { style ->
                    put("original", style.useOriginalStyle)
                    put("sizePercent", style.sizePercent)
                    put("textColor", style.textColor.storageKey)
                    put("backgroundColor", style.backgroundColor.storageKey)
                    put("backgroundOpacity", style.backgroundOpacityPercent)
                    // "original", "backgroundOpacity" and "edge" are short storage keys mirrored
                    // in decodeDevice.
                    put("edge", style.edgeStyle.storageKey)
                }
            }
        }.toString()
    }

    fun decodeDevice(raw: String?): DevicePlayerPreferences {
        val root = parse(raw) ?: return DevicePlayerPreferences()
        // A subtitleStyle that is present but not an object, such as a string, is treated as
        // absent and yields the whole default style.
        val styleRoot = root["subtitleStyle"] as? JsonObject
        val defaultStyle = SubtitleStylePreferences()

        // pictureMode falls back to Fit, and both skips fall back to a literal 10 that matches
        // sanitized() rather than being read from the default instance.
        return DevicePlayerPreferences(
            pictureMode = PictureMode.from(root.text("pictureMode")) ?: PictureMode.Fit,
            subtitleStyle = if (styleRoot == null) {
                defaultStyle
            } else {
                // Each style field falls back on its own, so {"sizePercent":120} keeps 120 and
                // defaults everything else.
                SubtitleStylePreferences(
                    useOriginalStyle = (styleRoot["original"] as? JsonPrimitive)?.booleanOrNull
                        ?: defaultStyle.useOriginalStyle,
                    sizePercent = styleRoot.optionalInt("sizePercent")
                        ?.takeIf { it in SIZE_RANGE }
                        ?: defaultStyle.sizePercent,
                    textColor = SubtitleTextColor.from(styleRoot.text("textColor"))
                        ?: defaultStyle.textColor,
                    backgroundColor = SubtitleBackgroundColor.from(styleRoot.text("backgroundColor"))
                        ?: defaultStyle.backgroundColor,
                    backgroundOpacityPercent = styleRoot.optionalInt("backgroundOpacity")
                        ?.takeIf { it in 0..100 }
                        ?: defaultStyle.backgroundOpacityPercent,
                    edgeStyle = SubtitleEdgeStyle.from(styleRoot.text("edge"))
                        ?: defaultStyle.edgeStyle
                )
            },
            skipBackwardSeconds = root.optionalInt("skipBackSeconds")
                ?.takeIf { it in SkipIntervals.backwardSeconds }
                ?: 10,
            skipForwardSeconds = root.optionalInt("skipForwardSeconds")
                ?.takeIf { it in SkipIntervals.forwardSeconds }
                ?: 10
        )
    }

    fun encodeAccount(value: AccountPlayerPreferences): String? {
        val sanitized = value.sanitized()
        if (sanitized == AccountPlayerPreferences()) return null
        return buildJsonObject {
            put("version", VERSION)
            // Languages that normalize to null are left out; on decode a missing key reads as
            // null.
            sanitized.audioLanguage?.let { put("audioLanguage", it) }
            sanitized.subtitleLanguage?.let { put("subtitleLanguage", it) }
            put("subtitleMode", sanitized.subtitleMode.storageKey)
            // Written only when true, because an absent key decodes as false.
            if (sanitized.autoplayNextEpisode) put("autoplayNextEpisode", true)
        }.toString()
    }

    fun decodeAccount(raw: String?): AccountPlayerPreferences {
        val root = parse(raw) ?: return AccountPlayerPreferences()
        return AccountPlayerPreferences(
            audioLanguage = normalizePreferredLanguage(root.text("audioLanguage")),
            subtitleLanguage = normalizePreferredLanguage(root.text("subtitleLanguage")),
            subtitleMode = SubtitleMode.from(root.text("subtitleMode")) ?: SubtitleMode.Auto,
            autoplayNextEpisode = root.flexibleBoolean("autoplayNextEpisode") ?: false
        )
    }

    private fun parse(raw: String?): JsonObject? =
        raw?.takeIf { it.isNotBlank() }?.let {
            try {
                // jsonObject throws for arrays or primitives, and that is caught here, so "[1]"
                // decodes to defaults.
                Json.parseToJsonElement(it).jsonObject
            } catch (e: Exception) {
                null
            }
        }

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun JsonObject.flexibleBoolean(key: String): Boolean? {
        val value = this[key] as? JsonPrimitive ?: return null
        // A quoted "true" yields null, so only the JSON literals true and false are accepted.
        return if (value.isString) null else value.booleanOrNull
    }

    private fun JsonObject.optionalInt(key: String): Int? {
        val value = this[key] as? JsonPrimitive ?: return null
        // A quoted number such as "120" is rejected, and intOrNull gives null for fractions or
        // values beyond Int range.
        if (value.isString) return null
        return value.intOrNull
    }
}
