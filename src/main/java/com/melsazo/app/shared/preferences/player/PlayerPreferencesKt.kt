package com.melsazo.app.shared.preferences.player

/** Normalizes a BCP-47-like language tag (trimmed, lowercase, '-' separated), or returns null if it doesn't match. */
fun normalizePreferredLanguage(raw: String?): String? {
    // " EN_us " becomes "en-us".
    val normalized = raw
        ?.trim()
        ?.lowercase()
        ?.replace('_', '-')
    return normalized?.takeIf { it.length <= 35 && it.matches(LANGUAGE_TAG) }
}

/**
 * Two or three letters, then at most two subtags of 2–8 alphanumerics. "zh-hant-tw" passes,
 * "en-us-x-abc" fails.
 */
private val LANGUAGE_TAG = Regex("^[a-z]{2,3}(-[a-z0-9]{2,8}){0,2}$")
