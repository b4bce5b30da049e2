/*
 * Keeps diagnostics for one playback attempt at a time. begin installs a new Attempt and returns
 * an identity marker. Callers pass that marker back to accept, so events from an older attempt are
 * dropped once a newer begin or clear has run. snapshot checks the authorization callback on every
 * call and discards the attempt when it fails. Attempt accumulates timing, buffering and track
 * state from event calls that carry their own timestamps, and it caches the snapshot it builds for
 * one second.
 */
package com.melsazo.app.playback

internal class PlaybackDiagnosticsCollector(
    private val nowMs: () -> Long,
) {
    private var active: Attempt? = null

    /**
     * A fresh Any() is used as the marker so attempts differ by identity even when they share a
     * number.
     */
    fun begin(attempt: Long, authorized: () -> Boolean): Any {
        val marker = Any()
        active = Attempt(marker, attempt, authorized, nowMs())
        return marker
    }

    fun clear() {
        active = null
    }

    fun accept(marker: Any?, record: Attempt.() -> Unit) {
        // A null or stale marker, or no active attempt, makes this a no-op.
        active?.takeIf { it.marker === marker }?.record()
    }

    fun snapshot(): PlaybackDiagnosticsSnapshot? {
        val attempt = active ?: return null
        // Once authorization fails the attempt is gone, and later snapshots return null until
        // begin runs again.
        if (!attempt.authorized()) {
            clear()
            return null
        }
        return attempt.snapshot(nowMs())
    }

    internal class Attempt(
        val marker: Any,
        val number: Long,
        val authorized: () -> Boolean,
        private val startedMs: Long,
    ) {
        var video: VideoDiagnostics? = null
        var resolution: VideoResolution? = null
        var videoDecoder: String? = null
        var audio: AudioDiagnosticsFormat? = null
        var audioTrack: AudioTrackPosition? = null
        var audioDecoder: String? = null
        var audioOutput: DiagnosticAudioOutput? = null
        var droppedFrames: (() -> Int)? = null
        var estimatedBandwidthBps: Long? = null
        var lastErrorCode: Int? = null
        private var preparationMs: Long? = null
        private var firstFrameMs: Long? = null
        private var rebuffers = 0
        private var bufferingMs = 0L
        private var playingMs = 0L
        private var bufferingSinceMs: Long? = null
        private var playingSinceMs: Long? = null
        private var hasPlayed = false
        private var seeking = false
        /**
         * Holds the dropped frames of ended video renderers. endVideo adds the current count here
         * before clearing the callback. Example: 12 dropped before endVideo, then 3 on the new
         * renderer, reports 15.
         */
        private var previousDroppedFrames: Long? = null
        private var lastSubtitleCue: SubtitleCueEvent? = null
        private var lastNonEmptySubtitleCue: SubtitleCueEvent? = null
        private var sampled: PlaybackDiagnosticsSnapshot? = null
        /**
         * sampled starts null, so the first snapshot is always computed even though sampledAtMs
         * equals startedMs.
         */
        private var sampledAtMs = startedMs

        fun subtitleCue(event: SubtitleCueEvent) {
            lastSubtitleCue = event
            if (event.count > 0) lastNonEmptySubtitleCue = event
        }

        fun endVideo() {
            droppedFrames?.let { previousDroppedFrames = (previousDroppedFrames ?: 0L) + it() }
            droppedFrames = null
            video = null
            resolution = null
            videoDecoder = null
        }

        fun endAudio() {
            audio = null
            audioDecoder = null
            audioOutput = null
        }

        fun renderedFirstFrame(renderTimeMs: Long) {
            // Only the first frame counts, and render times before the attempt began are ignored.
            if (firstFrameMs == null && renderTimeMs >= startedMs) {
                firstFrameMs = renderTimeMs - startedMs
            }
        }

        fun seekStarted() {
            seeking = true
        }

        fun playbackState(state: DiagnosticPlaybackState, atMs: Long) {
            if (state == DiagnosticPlaybackState.Buffering) {
                if (bufferingSinceMs == null) {
                    bufferingSinceMs = atMs
                    // A rebuffer is counted only on entering Buffering after playback has run and
                    // outside a seek. Repeated Buffering events do not count again while
                    // bufferingSinceMs is set.
                    if (hasPlayed && !seeking) rebuffers += 1
                }
            } else {
                bufferingSinceMs?.let { bufferingMs += elapsed(atMs, it) }
                bufferingSinceMs = null
                if (state == DiagnosticPlaybackState.Ready && preparationMs == null) {
                    // Preparation time is measured only at the first Ready.
                    preparationMs = elapsed(atMs, startedMs)
                }
            }
        }

        fun playing(isPlaying: Boolean, atMs: Long) {
            if (isPlaying) {
                hasPlayed = true
                // Repeated true events keep the earliest start, so no playing time is lost.
                playingSinceMs = playingSinceMs ?: atMs
            } else {
                playingSinceMs?.let { playingMs += elapsed(atMs, it) }
                playingSinceMs = null
            }
        }

        fun finishEvents(state: DiagnosticPlaybackState) {
            // seeking stays set while the player is still buffering, so buffering caused by a seek
            // is not counted as a rebuffer. It clears at the first non-buffering state.
            if (state != DiagnosticPlaybackState.Buffering) seeking = false
        }

        fun snapshot(nowMs: Long): PlaybackDiagnosticsSnapshot {
            // Within one second the cached snapshot is returned even if state changed: sampled at
            // 10000, a call at 10999 reuses it and one at 11000 rebuilds. Clock steps backwards
            // also reuse it, because elapsed clamps to 0.
            sampled?.takeIf { elapsed(nowMs, sampledAtMs) < SampleIntervalMs }?.let { return it }
            val snapshot = PlaybackDiagnosticsSnapshot(
                attempt = number,
                video = video,
                resolution = resolution,
                videoDecoder = videoDecoder,
                droppedFrames = droppedFrames?.let { (previousDroppedFrames ?: 0L) + it() }
                    ?: previousDroppedFrames,
                audio = audio,
                audioTrack = audioTrack,
                audioDecoder = audioDecoder,
                audioOutput = audioOutput,
                preparationMs = preparationMs,
                firstFrameMs = firstFrameMs,
                buffering = bufferingSinceMs != null,
                rebuffers = rebuffers,
                bufferingMs = bufferingMs + elapsed(nowMs, bufferingSinceMs),
                playingMs = playingMs + elapsed(nowMs, playingSinceMs),
                estimatedBandwidthBps = estimatedBandwidthBps,
                lastErrorCode = lastErrorCode,
                lastSubtitleCue = lastSubtitleCue,
                lastNonEmptySubtitleCue = lastNonEmptySubtitleCue,
            )
            sampled = snapshot
            sampledAtMs = nowMs
            return snapshot
        }

        /**
         * A null start gives 0, and a negative span is clamped to 0.
         */
        private fun elapsed(nowMs: Long, sinceMs: Long?): Long =
            sinceMs?.let { (nowMs - it).coerceAtLeast(0L) } ?: 0L
    }

    private companion object {
        const val SampleIntervalMs = 1_000L
    }
}
