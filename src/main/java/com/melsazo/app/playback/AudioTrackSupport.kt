/*
 * Converts Media3 format-support ints into an enum whose logLabel spells out the matching C
 * constant name for logs. Any int other than the five known constants becomes Unknown, so new or
 * invalid values still classify.
 */
package com.melsazo.app.playback

import androidx.media3.common.C

enum class AudioTrackSupport(val logLabel: String) {
    Handled("FORMAT_HANDLED"),
    ExceedsCapabilities("FORMAT_EXCEEDS_CAPABILITIES"),
    UnsupportedDrm("FORMAT_UNSUPPORTED_DRM"),
    UnsupportedSubtype("FORMAT_UNSUPPORTED_SUBTYPE"),
    UnsupportedType("FORMAT_UNSUPPORTED_TYPE"),
    Unknown("FORMAT_UNKNOWN")
}

/** Maps a Media3 `C.FORMAT_*` support value to its [AudioTrackSupport]. */
fun classifyAudioTrackSupport(support: Int): AudioTrackSupport = when (support) {
    C.FORMAT_HANDLED -> AudioTrackSupport.Handled
    C.FORMAT_EXCEEDS_CAPABILITIES -> AudioTrackSupport.ExceedsCapabilities
    C.FORMAT_UNSUPPORTED_DRM -> AudioTrackSupport.UnsupportedDrm
    C.FORMAT_UNSUPPORTED_SUBTYPE -> AudioTrackSupport.UnsupportedSubtype
    C.FORMAT_UNSUPPORTED_TYPE -> AudioTrackSupport.UnsupportedType
    else -> AudioTrackSupport.Unknown
}
