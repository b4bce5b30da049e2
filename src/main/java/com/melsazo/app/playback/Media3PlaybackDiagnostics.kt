/*
 * Feeds Media3 analytics callbacks into a PlaybackDiagnosticsCollector, one update lambda per
 * event, run against the collector's Attempt. Each update is routed through record, which attaches
 * a marker read from the event's window. recordRenderer additionally drops events that carry no
 * media period. Format strings, decoder names and languages pass through diagnosticToken with a
 * companion pattern before they are stored. onEvents closes each batch with finishEvents. Subtitle
 * cue summaries are also pushed to onSubtitleCue along with the attempt's number.
 */
package com.melsazo.app.playback

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink

@OptIn(UnstableApi::class)
internal class Media3PlaybackDiagnostics(
    private val collector: PlaybackDiagnosticsCollector,
    private val onSubtitleCue: (Long, SubtitleCueEvent) -> Unit,
) : AnalyticsListener {
    /**
     * A single scratch window that marker refills through getWindow on each lookup, so no Window
     * is allocated per event.
     */
    private val window = Timeline.Window()

    /**
     * collector.accept receives the marker, which may be null, together with the update to apply.
     */
    private fun record(
        eventTime: AnalyticsListener.EventTime,
        update: PlaybackDiagnosticsCollector.Attempt.() -> Unit,
    ) = collector.accept(marker(eventTime.timeline, eventTime.windowIndex), update)

    private fun recordRenderer(
        eventTime: AnalyticsListener.EventTime,
        update: PlaybackDiagnosticsCollector.Attempt.() -> Unit,
    ) {
        // Events whose time has no mediaPeriodId are discarded, so format, decoder, output and
        // bandwidth values are only taken when they belong to a media period.
        if (eventTime.mediaPeriodId != null) record(eventTime, update)
    }

    /**
     * Returns null when windowIndex is outside the timeline; an empty timeline has a windowCount
     * of 0, so every index is rejected. It is also null when the media item has no local
     * configuration or no tag.
     */
    private fun marker(timeline: Timeline, windowIndex: Int): Any? =
        if (windowIndex !in 0 until timeline.windowCount) null
        else timeline.getWindow(windowIndex, window).mediaItem.localConfiguration?.tag

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        record(eventTime) { playbackState(state.diagnosticState(), eventTime.realtimeMs) }
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        record(eventTime) { playing(isPlaying, eventTime.realtimeMs) }
    }

    override fun onPositionDiscontinuity(
        eventTime: AnalyticsListener.EventTime,
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Only seek discontinuities mark a seek; automatic transitions and other reasons leave the
        // attempt untouched.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            record(eventTime) { seekStarted() }
        }
    }

    /**
     * Media3 calls onEvents after the individual callbacks of a batch, so finishEvents runs after
     * any playbackState or seekStarted update from the same batch.
     */
    override fun onEvents(player: Player, events: AnalyticsListener.Events) {
        if (!events.contains(AnalyticsListener.EVENT_POSITION_DISCONTINUITY) &&
            !events.contains(AnalyticsListener.EVENT_PLAYBACK_STATE_CHANGED)
        ) {
            return
        }
        // When both events are present, the playback-state event time is used, and its window
        // supplies the marker.
        val eventTime = events.getEventTime(
            if (events.contains(AnalyticsListener.EVENT_PLAYBACK_STATE_CHANGED)) {
                AnalyticsListener.EVENT_PLAYBACK_STATE_CHANGED
            } else {
                AnalyticsListener.EVENT_POSITION_DISCONTINUITY
            }
        )
        // Reads the player's current state rather than the value delivered with the event.
        record(eventTime) { finishEvents(player.playbackState.diagnosticState()) }
    }

    override fun onRenderedFirstFrame(
        eventTime: AnalyticsListener.EventTime,
        output: Any,
        renderTimeMs: Long,
    ) {
        recordRenderer(eventTime) { renderedFirstFrame(renderTimeMs) }
    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        recordRenderer(eventTime) {
            // A size with a zero dimension, such as 0x0 before any frame, clears the resolution
            // rather than storing it.
            resolution =
                if (videoSize.width > 0 && videoSize.height > 0) {
                    VideoResolution(videoSize.width, videoSize.height)
                } else {
                    null
                }
        }
    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
        recordRenderer(eventTime) {
            // Stored as a lambda, so the count is read on demand from the counters passed at
            // enable; ensureUpdated is called before droppedBufferCount is read.
            droppedFrames = {
                counters.ensureUpdated()
                counters.droppedBufferCount
            }
        }
    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
        recordRenderer(eventTime) { endVideo() }
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        recordRenderer(eventTime) { videoDecoder = decoderName.diagnosticToken(decoderToken, 96) }
    }

    override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        recordRenderer(eventTime) {
            // Compares against the value stored after diagnosticToken, so the decoder is only
            // cleared when that value equals the raw released name.
            if (videoDecoder == decoderName) videoDecoder = null
        }
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        recordRenderer(eventTime) {
            video =
                VideoDiagnostics(
                    mime = format.sampleMimeType.diagnosticToken(videoMime, 80),
                    codec = format.codecs.diagnosticToken(codecToken, 80),
                    declaredFrameRate = format.frameRate.takeIf { it.isFinite() && it > 0f },
                    bitrateBps = format.bitrate.positiveDiagnosticValue(),
                    hdrTransfer = format.colorInfo?.hdrTransfer(),
                )
        }
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        recordRenderer(eventTime) {
            audio =
                AudioDiagnosticsFormat(
                    mime = format.sampleMimeType.diagnosticToken(audioMime, 80),
                    codec = format.codecs.diagnosticToken(codecToken, 80),
                    channels = format.channelCount.positiveDiagnosticValue(),
                    sampleRateHz = format.sampleRate.positiveDiagnosticValue(),
                    language = format.language.diagnosticToken(languageToken, 32),
                    bitrateBps = format.bitrate.positiveDiagnosticValue(),
                )
        }
    }

    override fun onCues(eventTime: AnalyticsListener.EventTime, cueGroup: CueGroup) {
        record(eventTime) {
            // When authorized returns false, neither the attempt nor the onSubtitleCue callback
            // sees the cue group.
            if (authorized()) {
                val cues = cueGroup.cues
                // count is the total, while text and bitmap count cues having each; three cues
                // with two texts and one bitmap give 3, 2 and 1. A cue with neither adds only to
                // count.
                val event = SubtitleCueEvent(
                    count = cues.size,
                    text = cues.count { it.text != null },
                    bitmap = cues.count { it.bitmap != null },
                    positionMs = eventTime.eventPlaybackPositionMs,
                )
                subtitleCue(event)
                // number is taken from the Attempt the update runs against.
                onSubtitleCue(number, event)
            }
        }
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
        record(eventTime) {
            // Gathers a group and track position for every selected track inside selected audio
            // groups; singleOrNull yields null when none or more than one are selected, so two
            // selected audio tracks record no position.
            val selectedAudio = tracks.groups.flatMapIndexed { groupIndex, group ->
                if (group.type != C.TRACK_TYPE_AUDIO || !group.isSelected) {
                    emptyList()
                } else {
                    (0 until group.length).mapNotNull { trackIndex ->
                        if (group.isTrackSelected(trackIndex)) {
                            AudioTrackPosition(groupIndex, trackIndex)
                        } else {
                            null
                        }
                    }
                }
            }.singleOrNull()
            // Assigned even when null, so an earlier selection is cleared.
            audioTrack = selectedAudio
        }
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        recordRenderer(eventTime) { audioDecoder = decoderName.diagnosticToken(decoderToken, 96) }
    }

    override fun onAudioDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        recordRenderer(eventTime) {
            if (audioDecoder == decoderName) audioDecoder = null
        }
    }

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
        recordRenderer(eventTime) { endAudio() }
    }

    override fun onAudioTrackInitialized(
        eventTime: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig,
    ) {
        recordRenderer(eventTime) {
            audioOutput =
                when {
                    // PCM is tested first; ENCODING_INVALID is not linear PCM, so it reaches the
                    // next branch and gives null, and only the remaining encodings are split by
                    // the offload flag.
                    Util.isEncodingLinearPcm(audioTrackConfig.encoding) -> DiagnosticAudioOutput.Pcm
                    audioTrackConfig.encoding == C.ENCODING_INVALID -> null
                    audioTrackConfig.offload -> DiagnosticAudioOutput.EncodedOffload
                    else -> DiagnosticAudioOutput.EncodedPassthrough
                }
        }
    }

    override fun onAudioTrackReleased(
        eventTime: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig,
    ) {
        // Cleared on every release, whatever the released configuration was.
        recordRenderer(eventTime) { audioOutput = null }
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        recordRenderer(eventTime) {
            // Any zero or negative figure leaves the previous estimate in place instead of
            // overwriting it.
            if (totalLoadTimeMs > 0 && totalBytesLoaded > 0 && bitrateEstimate > 0) {
                estimatedBandwidthBps = bitrateEstimate
            }
        }
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        // Only the numeric error code is kept; message and cause are not recorded.
        record(eventTime) { lastErrorCode = error.errorCode }
    }

    /**
     * Any value other than buffering, ready or ended, including STATE_IDLE, maps to Idle.
     */
    private fun Int.diagnosticState(): DiagnosticPlaybackState = when (this) {
        Player.STATE_BUFFERING -> DiagnosticPlaybackState.Buffering
        Player.STATE_READY -> DiagnosticPlaybackState.Ready
        Player.STATE_ENDED -> DiagnosticPlaybackState.Ended
        else -> DiagnosticPlaybackState.Idle
    }

    /**
     * Patterns handed to diagnosticToken for MIME types, codec strings, decoder names and
     * languages.
     */
    private companion object {
        val audioMime = Regex("""audio/[A-Za-z0-9.+_-]+""")
        val videoMime = Regex("""video/[A-Za-z0-9.+_-]+""")
        val codecToken = Regex("""[A-Za-z0-9., _-]+""")
        val decoderToken = Regex("""[A-Za-z0-9._-]+""")
        /**
         * A primary subtag of two or three letters, followed by any number of hyphen-joined
         * subtags of 1 to 8 letters or digits; "en" and "en-US" both fit.
         */
        val languageToken = Regex("""[A-Za-z]{2,3}(?:-[A-Za-z0-9]{1,8})*""")
    }
}
