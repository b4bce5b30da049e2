/*
 * Pairs a Media3 TrackSelectionOverride with a VideoQualityFormat value.
 */
package com.melsazo.app.playback

import androidx.media3.common.TrackSelectionOverride

data class VideoQualityVariant(
    val override: TrackSelectionOverride,
    val format: VideoQualityFormat,
)
