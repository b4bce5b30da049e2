/*
 * Describes one subtitle track, deriving forced and SDH flags from its Media3 selection and role
 * bits.
 */
package com.melsazo.app.playback

import androidx.media3.common.C

data class SubtitleTrackMetadata(
    val ordinal: Int,
    val name: String?,
    val language: String?,
    val sampleMime: String?,
    val formatMime: String?,
    val roleFlags: Int,
    val selectionFlags: Int,
    val supportCode: Int
) {
    val forced: Boolean get() =
        selectionFlags and C.SELECTION_FLAG_FORCED != 0
    /**
     * True when either the caption or the describes-music-and-sound role bit is set.
     */
    val sdh: Boolean get() =
        roleFlags and (C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0
}
