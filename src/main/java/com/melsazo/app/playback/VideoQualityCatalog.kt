/*
 * Builds an immutable snapshot of the supported video tracks in one Media3 Tracks value. Each
 * supported track in a video group becomes a variant that pairs a single-track override with
 * copied format metadata. The snapshot also records whether adaptation is possible and how many
 * video tracks were unsupported.
 */
package com.melsazo.app.playback

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

/**
 * Every supported video track in the observed `Tracks` snapshot.
 */
data class VideoQualityCatalog(
    val variants: List<VideoQualityVariant>,
    val adaptive: Boolean,
    val incompatibleCount: Int
) {
    /**
     * True only with two or more variants, because a single variant leaves nothing to choose.
     */
    val selectable: Boolean
        get() = variants.size > 1

    companion object {
        fun from(tracks: Tracks): VideoQualityCatalog {
            val variants = mutableListOf<VideoQualityVariant>()
            var adaptive = false
            var incompatible = 0

            tracks.groups.forEach { group ->
                if (group.type != C.TRACK_TYPE_VIDEO) return@forEach

                val supported = (0 until group.length)
                    .filter { group.isTrackSupported(it) }
                // Unsupported tracks are counted, not listed; for example, a group of 4 tracks
                // with 3 supported adds 1.
                incompatible += group.length - supported.size

                // Set once any video group supports adaptation and has at least two supported
                // tracks.
                if (group.isAdaptiveSupported && supported.size > 1) {
                    adaptive = true
                }
                supported.forEach { trackIndex ->
                    val override = TrackSelectionOverride(
                        group.mediaTrackGroup,
                        trackIndex
                    )
                    val format = VideoQualityFormat.from(
                        group.getTrackFormat(trackIndex)
                    )
                    variants += VideoQualityVariant(override, format)
                }
            }

            // Keeps the first of any variants whose overrides are equal, meaning the same group
            // and track index.
            val distinctVariants = variants.distinctBy(VideoQualityVariant::override)
            return VideoQualityCatalog(
                variants = distinctVariants,
                adaptive = adaptive,
                incompatibleCount = incompatible
            )
        }
    }
}
