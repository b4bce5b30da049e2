/*
 * Holds nullable stream metadata fields, including an optional HDR transfer label.
 */
package com.melsazo.app.playback

data class VideoDiagnostics(
    val mime: String?,
    val codec: String?,
    val declaredFrameRate: Float?,
    val bitrateBps: Int?,
    val hdrTransfer: HdrTransfer?
)
