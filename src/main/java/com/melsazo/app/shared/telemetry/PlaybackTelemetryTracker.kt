/*
 * Turns playback callbacks into paired start and end telemetry events with played time. The
 * prepared method closes any open playback as Stopped and then stores the new context. The first
 * playing(true) call that has both a context and a session id emits PlaybackStart under a fresh
 * id, and each pause adds the elapsed interval to a running total. The ended method emits
 * PlaybackEnd only if a start was emitted, then clears the ids and the total. The released method
 * does the same, also drops the context, and then calls onRelease.
 */
package com.melsazo.app.shared.telemetry

internal class PlaybackTelemetryTracker(
    private val session: TelemetrySession,
    private val uuid: () -> String,
    private val elapsedMillis: () -> Long,
    private val emit: (TelemetryData) -> Unit,
    private val onRelease: () -> Unit = {},
) : PlaybackTelemetryObserver {
    private var context: PlaybackTelemetryContext? = null
    private var playbackId: String? = null
    private var sessionId: String? = null
    private var playingSince: Long? = null
    private var playedMillis: Long = 0L

    override fun prepared(context: PlaybackTelemetryContext?) {
        ended(TelemetryPlaybackResult.Stopped)
        this.context = context
    }

    override fun playing(isPlaying: Boolean) {
        if (!isPlaying) {
            accumulate()
            return
        }
        val current = context ?: return
        if (playbackId == null) {
            // Without a session id no start is emitted. A later playing(true) call retries.
            val id = session.id ?: return
            sessionId = id
            playbackId = uuid()
            emit(TelemetryData.PlaybackStart(checkNotNull(playbackId), id, current))
        }
        // A repeated playing(true) keeps the first start time, so the interval that is already
        // open is not restarted.
        if (playingSince == null) playingSince = elapsedMillis()
    }

    override fun ended(result: TelemetryPlaybackResult) {
        accumulate()
        val id = playbackId
        val sid = sessionId
        val ctx = context
        // The ids are cleared before the check, so a second ended call, or one made without a
        // start, emits nothing.
        playbackId = null
        sessionId = null
        if (id != null && sid != null && ctx != null) {
            emit(
                TelemetryData.PlaybackEnd(
                    id,
                    sid,
                    ctx,
                    playedMillis.boundedSeconds(),
                    result,
                )
            )
        }
        // The total is reset even when no event was sent, so time never carries over into the next
        // playback.
        playedMillis = 0L
    }

    override fun released() {
        ended(TelemetryPlaybackResult.Stopped)
        context = null
        onRelease()
    }

    // Each interval and the running total are capped at one week in milliseconds.
    private fun accumulate() {
        val since = playingSince ?: return
        playingSince = null
        // For example, a total of 3,000 plus an interval of 2,000 gives 5,000. An interval that
        // comes out negative counts as 0.
        playedMillis = (
            playedMillis + (elapsedMillis() - since)
                .coerceIn(0L, 604_800_000L)
            )
            .coerceAtMost(604_800_000L)
    }
}
