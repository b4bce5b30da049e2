/*
 * Trims and lowercases a raw Android ID, treating null as empty, before passing it to
 * TrialDeviceSignal.fromNormalized.
 */
package com.melsazo.app.shared.license

fun normalizeAndroidId(raw: String?): TrialDeviceSignal? =
    TrialDeviceSignal.fromNormalized(raw?.trim()?.lowercase().orEmpty())
