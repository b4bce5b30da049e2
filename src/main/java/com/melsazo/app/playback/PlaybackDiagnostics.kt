/*
 * Helpers that drop invalid or nonpositive diagnostic values.
 */
package com.melsazo.app.playback

/**
 * Null, empty, over-long or non-matching strings become null.
 */
internal fun String?.diagnosticToken(pattern: Regex, maxLength: Int): String? =
    takeIf { it != null && it.length in 1..maxLength && pattern.matches(it) }

internal fun Int.positiveDiagnosticValue(): Int? = takeIf { it > 0 }
