/*
 * Copies a Media3 Format into a value whose optional fields are null wherever the player reports a
 * zero, negative or non-finite value. Selection compares these values to recognise a variant again
 * in a rebuilt catalog.
 */
package com.melsazo.app.playback

import androidx.media3.common.Format

/** Validated video metadata for one selectable variant. */
data class VideoQualityFormat(
    val resolution: VideoResolution?,
    val bitrate: Int?,
    val frameRate: Float?,
    val hdr: HdrTransfer?,
    private val mime: String?,
    private val codecs: String?
) {
    /**
     * Mime and codecs alone do not count, so a variant that carries only those fields reports
     * false.
     */
    val hasQualityMetadata: Boolean
        get() = resolution != null || bitrate != null || frameRate != null || hdr != null

    companion object {
        /** Copies player-owned `Format` objects into immutable app data. */
        fun from(format: Format): VideoQualityFormat = VideoQualityFormat(
            resolution = VideoResolution(format.width, format.height)
                .takeIf { it.width > 0 && it.height > 0 },
            bitrate = format.bitrate.takeIf { it > 0 },
            frameRate = format.frameRate.takeIf {
                it.isFinite() && it > 0f
            },
            hdr = format.colorInfo?.hdrTransfer(),
            mime = format.sampleMimeType,
            codecs = format.codecs
        )
    }
}
