/*
 * Names each diagnostic entry that can be reported, from recovery history through video, audio,
 * decoder, buffer and frame figures to subtitle request, track and cue details.
 */
package com.melsazo.app

enum class CinematicDiagField {
    RecoveryHistory,
    VideoQuality,
    Resolution,
    Codec,
    FrameRate,
    Hdr,
    Bitrate,
    Bandwidth,
    Audio,
    Decoder,
    AudioDecoder,
    Buffer,
    FirstFrame,
    DroppedFrames,
    SubtitleRequest,
    SubtitleEffective,
    SubtitleLanguage,
    SubtitleMime,
    SubtitleType,
    SubtitleSupport,
    SubtitleFlags,
    SubtitleLastCue,
    SubtitleLastNonEmptyCue,
}
