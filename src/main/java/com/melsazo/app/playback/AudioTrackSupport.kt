package com.melsazo.app.playback

/**
 * Each logLabel matches the name of a Media3 FORMAT_* support constant.
 */
enum class AudioTrackSupport(val logLabel: String) {
    Handled("FORMAT_HANDLED"),
    ExceedsCapabilities("FORMAT_EXCEEDS_CAPABILITIES"),
    UnsupportedDrm("FORMAT_UNSUPPORTED_DRM"),
    UnsupportedSubtype("FORMAT_UNSUPPORTED_SUBTYPE"),
    UnsupportedType("FORMAT_UNSUPPORTED_TYPE"),
    Unknown("FORMAT_UNKNOWN")
}
