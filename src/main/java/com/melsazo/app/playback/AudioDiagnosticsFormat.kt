/*
 * Holds one audio format's details for diagnostics; every field may be null when unknown.
 */
package com.melsazo.app.playback

internal data class AudioDiagnosticsFormat(
    val mime: String?,
    val codec: String?,
    val channels: Int?,
    val sampleRateHz: Int?,
    val language: String?,
    val bitrateBps: Int?,
)
