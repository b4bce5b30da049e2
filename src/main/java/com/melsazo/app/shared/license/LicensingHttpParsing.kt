package com.melsazo.app.shared.license

import io.ktor.http.fromHttpToGmtDate
import kotlin.time.Instant

/**
 * A Retry-After header: whole seconds, or an HTTP date. Anything else, or no header, gives null.
 */
fun parseRetryAfter(value: String?): RetryAfter? {
    val text = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    if (text.all { it in '0'..'9' }) return text.toLongOrNull()?.let(RetryAfter::DelaySeconds)
    return try {
        RetryAfter.HttpDate(text.fromHttpToGmtDate().timestamp)
    } catch (_: Exception) {
        null
    }
}

/**
 * An ISO-8601 timestamp in UTC with a trailing Z, e.g. "2026-01-15T10:00:00Z"; null otherwise.
 */
fun String.parseIsoUtcMillis(): Long? = try {
    if (endsWith('Z')) Instant.parse(this).toEpochMilliseconds() else null
} catch (_: IllegalArgumentException) {
    null
}
