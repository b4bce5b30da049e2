/*
 * Cleans optional strings before they are persisted as display metadata and returns null when a
 * value is unusable. Text is trimmed, stripped of control characters and capped in length. Image
 * URLs must be 1 to 2048 characters, use http or https, and have a nonblank host without '@'. Live
 * logo URLs are first normalized through ConnectionProfileValidator, and any fragment is then cut
 * off rather than rejected.
 */
package com.melsazo.app.shared.preferences

import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator

/**
 * The cap counts characters after filtering, and an empty result becomes null, so " a\tb " gives
 * "ab" and "  \n " gives null.
 */
internal fun persistedDisplayText(value: String?, maxLength: Int = 300): String? =
    value
        ?.trim()
        ?.filterNot(Char::isISOControl)
        ?.take(maxLength)
        ?.takeIf(String::isNotEmpty)

internal fun persistedDisplayImageUrl(value: String?, allowQuery: Boolean = false): String? {
    val candidate = value?.trim()?.takeIf { it.length in 1..2048 } ?: return null
    if (!candidate.startsWith("https://", ignoreCase = true) &&
        !candidate.startsWith("http://", ignoreCase = true)
    ) {
        return null
    }

    val host = candidate.substringAfter("://")
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
    // Reject empty hosts, embedded user info, and query/fragment parts unless allowed.
    if (
        host.isBlank() ||
        '@' in host ||
        (!allowQuery && '?' in candidate) ||
        '#' in candidate
    ) {
        return null
    }
    return candidate
}

internal fun persistedLiveLogoUrl(value: String?): String? {
    val candidate = value?.trim()?.takeIf { it.length in 1..2048 } ?: return null
    val normalized = ConnectionProfileValidator.normalizeHttpUrl(candidate)?.value ?: return null
    val host = normalized.substringAfter("://")
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
    return normalized.takeIf { host.isNotBlank() && '@' !in host }?.substringBefore('#')
}
