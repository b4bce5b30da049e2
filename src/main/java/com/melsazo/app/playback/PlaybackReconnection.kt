/*
 * Tracks one playback connection through a retry cycle. begin starts a scope. failed then either
 * schedules an automatic recovery through the scheduler, cancels the scope, or marks retries
 * exhausted. The timer or retryManually hands a fresh attempt to requestRecovery. Callers report
 * back through failed and recovered with the attempt they were given. current, state and scopes
 * are compared by identity, so a report carrying a stale attempt or scope is ignored.
 */
package com.melsazo.app.playback

import com.melsazo.app.shared.domain.connection.ConnectionId
import kotlin.math.max

/**
 * elapsedMs supplies every timestamp here, so due and manual-unlock times are only meaningful on
 * that same clock.
 */
class PlaybackReconnection(
    private val elapsedMs: () -> Long,
    private val scheduler: ReconnectionScheduler,
    private val policy: ReconnectionPolicy = ReconnectionPolicy(),
    private val requestRecovery: (RecoveryRequest) -> Unit,
) {
    var state: ReconnectionState = ReconnectionState.Idle
        private set

    /**
     * The attempt whose reports are accepted. It is replaced by each dispatched recovery and
     * cleared by cancel, so reports from older attempts return early in failed.
     */
    private var current: ReconnectionAttempt? = null
    /**
     * Where the next recovery should resume. For non-VOD playback it stays LiveEdge, and failed
     * then never replaces it with a checkpoint.
     */
    private var position: RecoveryPosition = RecoveryPosition.LiveEdge
    /**
     * Counts automatic retries since begin and is also the index into policy.delaysMs. recovered
     * does not reset it, so retries add up across repeated failures of one scope.
     */
    private var automaticAttempts = 0
    private var timer: ReconnectionTimer? = null

    fun begin(
        connectionId: ConnectionId,
        playbackAttempt: Long,
        kind: PlaybackKind,
    ): ReconnectionAttempt {
        cancelTimer()
        automaticAttempts = 0
        position = if (kind == PlaybackKind.Vod) {
            RecoveryPosition.DefaultVodPosition
        } else {
            RecoveryPosition.LiveEdge
        }
        val attempt = ReconnectionAttempt(
            ReconnectionScope(connectionId, playbackAttempt),
        )
        current = attempt
        state = ReconnectionState.Playing(attempt)
        return attempt
    }

    fun isRecovering(attempt: ReconnectionAttempt): Boolean =
        (state as? ReconnectionState.Recovering)
            ?.request
            ?.attempt === attempt

    fun failed(
        attempt: ReconnectionAttempt,
        failure: ReconnectionFailure,
        vodPosition: VodRecoveryPosition? = null,
    ) {
        if (current !== attempt) return
        // Only a failure while Playing or Recovered reports a new position. A failure while
        // Recovering keeps the position the pending request resumes from. States with no running
        // attempt drop the report.
        when (state) {
            is ReconnectionState.Playing,
            is ReconnectionState.Recovered,
            -> if (position != RecoveryPosition.LiveEdge) {
                // Remember where VOD playback was so recovery can resume there.
                position = vodPosition
                    ?.takeIf { it.seekable && it.positionMs >= 0 }
                    ?.let { RecoveryPosition.VodCheckpoint(it.positionMs) }
                    ?: RecoveryPosition.DefaultVodPosition
            }
            is ReconnectionState.Recovering -> Unit
            ReconnectionState.Idle,
            is ReconnectionState.RecoveryScheduled,
            is ReconnectionState.Exhausted,
            is ReconnectionState.Cancelled,
            -> return
        }
        // Revoked authorization and transport cancellation end the scope instead of retrying,
        // whatever the policy allows.
        when (failure.kind) {
            ReconnectionFailureKind.AuthorizationRevoked -> {
                cancel(
                    attempt.scope,
                    ReconnectionCancellation.AuthorizationRevoked,
                )
                return
            }

            ReconnectionFailureKind.Cancellation -> {
                cancel(
                    attempt.scope,
                    ReconnectionCancellation.TransportCancelled,
                )
                return
            }

            else -> Unit
        }

        val now = elapsedMs()
        // getOrNull yields null once automaticAttempts reaches the size of delaysMs, which routes
        // the failure to Exhausted. With delays [1000, 2000], the third consecutive failure is not
        // rescheduled.
        val delay = policy.delaysMs.getOrNull(automaticAttempts)
        if (
            failure.kind.retryable &&
            delay != null &&
            failure.retryAfterMs <= policy.maxAutomaticDelayMs
        ) {
            // A retry hint can lengthen the policy delay but never shorten it. Delay 1000 with
            // retryAfterMs 3000 waits 3000. A retryAfterMs above maxAutomaticDelayMs skips
            // automatic retry entirely.
            val effectiveDelay = max(delay, failure.retryAfterMs)
            val scheduled = ReconnectionState.RecoveryScheduled(
                failedAttempt = attempt,
                request = request(attempt, automaticAttempts + 1),
                dueAtElapsedMs = now.addBounded(effectiveDelay),
            )
            state = scheduled
            timer = scheduler.schedule(effectiveDelay) {
                // Ignore the timer if the state moved on in the meantime.
                if (state !== scheduled) return@schedule
                timer = null
                // Counted only when the timer actually fires, so a schedule that was cancelled or
                // superseded does not use up a retry.
                automaticAttempts += 1
                dispatch(scheduled.request)
            }
            return
        }

        // Automatic retries are used up; retryable failures may still be retried by hand later.
        val manualAt = when {
            // Non-retryable failures get no unlock time, which makes retryManually refuse them.
            !failure.kind.retryable -> null
            else -> now.addBounded(failure.retryAfterMs)
        }
        state = ReconnectionState.Exhausted(attempt, failure.kind, manualAt)
    }

    fun recovered(attempt: ReconnectionAttempt) {
        (state as? ReconnectionState.Recovering)
            ?.takeIf { it.request.attempt === attempt }
            ?.let { state = ReconnectionState.Recovered(it.request) }
    }

    fun cancel(
        scope: ReconnectionScope,
        reason: ReconnectionCancellation,
    ) {
        // Every recovery attempt reuses its predecessor's scope, so one cancel with that scope
        // ends the whole chain started by begin.
        if (current?.scope !== scope) return
        current = null
        state = ReconnectionState.Cancelled(scope, reason)
        cancelTimer()
    }

    fun retryManually(failedAttempt: ReconnectionAttempt): Boolean {
        val exhausted = state as? ReconnectionState.Exhausted ?: return false
        val unlockAt = exhausted.manualRetryAtElapsedMs ?: return false
        // Example: a failure at 10000 ms with retryAfterMs 2000 unlocks at 12000, so a call at
        // 11500 returns false.
        if (exhausted.attempt !== failedAttempt || elapsedMs() < unlockAt) {
            return false
        }
        // Marks automatic retries as used up, so a failure of the manual attempt goes straight to
        // Exhausted instead of restarting the delay schedule.
        automaticAttempts = policy.delaysMs.size
        dispatch(request(failedAttempt, automaticAttempt = null))
        return true
    }

    /**
     * Each request makes a new attempt in the same scope and snapshots the current position.
     * automaticAttempt is null for manual retries.
     */
    private fun request(
        previous: ReconnectionAttempt,
        automaticAttempt: Int?,
    ): RecoveryRequest = RecoveryRequest(
        attempt = ReconnectionAttempt(previous.scope),
        position = position,
        automaticAttempt = automaticAttempt,
        automaticLimit = policy.delaysMs.size,
    )

    private fun dispatch(request: RecoveryRequest) {
        // current switches before requestRecovery runs, so reports about the new attempt pass the
        // identity checks even if they arrive during that call.
        current = request.attempt
        state = ReconnectionState.Recovering(request)
        requestRecovery(request)
    }

    private fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    // Adds the delay without overflowing past Long.MAX_VALUE.
    private fun Long.addBounded(delay: Long): Long =
        this + minOf(delay, Long.MAX_VALUE - this)
}
