/*
 * Cleans language tags and keeps only those that some supported track can satisfy. Tags and tracks
 * are compared by primary language, so region or script subtags never block a match.
 */
package com.melsazo.app.playback

import com.melsazo.app.shared.presentation.playback.PlaybackTrack
import java.util.IllformedLocaleException
import java.util.Locale
import java.util.MissingResourceException

/**
 * Tags are trimmed and parsed strictly, so " EN-us " becomes "en-US". Ill-formed or undetermined
 * tags are dropped, and duplicates are removed only after parsing.
 */
internal fun normalizedTags(tags: List<String>): List<String> =
    tags.mapNotNull { tag ->
        try {
            Locale.Builder().setLanguageTag(tag.trim()).build().toLanguageTag()
                .takeIf { it != "und" && !it.startsWith("und-") }
        } catch (e: IllformedLocaleException) {
            null
        }
    }.distinct()

internal fun matchingTags(tags: List<String>, tracks: List<PlaybackTrack>): List<String> {
    if (tags.isEmpty()) return emptyList()
    // Unsupported tracks and tracks without a language are ignored, so they never justify keeping
    // a tag.
    val available = tracks
        .filter { it.supported }
        .mapNotNull { it.language?.primaryLanguage() }
        .toSet()

    // The original tags come back in their given order, not the tracks' codes.
    return tags.filter { it.primaryLanguage() in available }
}

// Compares languages by their ISO 639-2 code where one is known.
private fun String.primaryLanguage(): String? {
    val locale = Locale.forLanguageTag(this)
    if (locale.language.isEmpty()) return null
    return try {
        // Maps "en" and "eng" both to "eng", so two-letter tags match three-letter track labels.
        locale.isO3Language
    } catch (e: MissingResourceException) {
        locale.language
    }
}
