/*
 * Holds one immutable set of playback diagnostics for a given attempt. The nullable fields may be
 * absent, while buffering state, rebuffer count and buffering and playing durations always carry a
 * value.
 */
package com.melsazo.app.playback

/**
 * Both subtitle cue fields default to null, so a caller can build a snapshot without any cue
 * information.
 */
internal data class PlaybackDiagnosticsSnapshot(
    val attempt: Long,
    val video: VideoDiagnostics?,
    val resolution: VideoResolution?,
    val videoDecoder: String?,
    val droppedFrames: Long?,
    val audio: AudioDiagnosticsFormat?,
    val audioTrack: AudioTrackPosition?,
    val audioDecoder: String?,
    val audioOutput: DiagnosticAudioOutput?,
    val preparationMs: Long?,
    val firstFrameMs: Long?,
    val buffering: Boolean,
    val rebuffers: Int,
    val bufferingMs: Long,
    val playingMs: Long,
    val estimatedBandwidthBps: Long?,
    val lastErrorCode: Int?,
    val lastSubtitleCue: SubtitleCueEvent? = null,
    val lastNonEmptySubtitleCue: SubtitleCueEvent? = null,
)
