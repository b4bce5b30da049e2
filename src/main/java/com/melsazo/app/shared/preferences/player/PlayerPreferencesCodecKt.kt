/*
 * Brings preference values into their allowed ranges before PlayerPreferencesCodec encodes them,
 * matching the checks its decoders apply.
 */
package com.melsazo.app.shared.preferences.player

/**
 * Skip values outside the allowed set reset to 10, while size and opacity are clamped, e.g. size
 * 300 becomes 200.
 */
fun DevicePlayerPreferences.sanitized(): DevicePlayerPreferences =
    copy(
        skipBackwardSeconds = skipBackwardSeconds.takeIf { it in SkipIntervals.backwardSeconds } ?: 10,
        skipForwardSeconds = skipForwardSeconds.takeIf { it in SkipIntervals.forwardSeconds } ?: 10,
        subtitleStyle = subtitleStyle.copy(
            sizePercent = subtitleStyle.sizePercent.coerceIn(50, 200),
            backgroundOpacityPercent = subtitleStyle.backgroundOpacityPercent.coerceIn(0, 100)
        )
    )

/**
 * Languages that fail normalization become null.
 */
fun AccountPlayerPreferences.sanitized(): AccountPlayerPreferences =
    copy(
        audioLanguage = normalizePreferredLanguage(audioLanguage),
        subtitleLanguage = normalizePreferredLanguage(subtitleLanguage)
    )
