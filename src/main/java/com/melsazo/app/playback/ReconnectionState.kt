/*
 * Models reconnection as a closed set of states: Idle, Playing, a scheduled or running recovery,
 * and the Recovered, Exhausted and Cancelled outcomes; RecoveryEvent.from turns the non-idle,
 * non-playing states into events.
 */
package com.melsazo.app.playback

sealed interface ReconnectionState {
    data object Idle : ReconnectionState

    data class Playing(
        val attempt: ReconnectionAttempt,
    ) : ReconnectionState

    /**
     * Keeps the failed attempt alongside the request that will run once dueAtElapsedMs is reached.
     */
    data class RecoveryScheduled(
        val failedAttempt: ReconnectionAttempt,
        val request: RecoveryRequest,
        val dueAtElapsedMs: Long,
    ) : ReconnectionState

    data class Recovering(
        val request: RecoveryRequest,
    ) : ReconnectionState

    data class Recovered(
        val request: RecoveryRequest,
    ) : ReconnectionState

    /**
     * A null manualRetryAtElapsedMs leaves the exhausted state with no manual retry time.
     */
    data class Exhausted(
        val attempt: ReconnectionAttempt,
        val failure: ReconnectionFailureKind,
        val manualRetryAtElapsedMs: Long?,
    ) : ReconnectionState

    data class Cancelled(
        val scope: ReconnectionScope,
        val reason: ReconnectionCancellation,
    ) : ReconnectionState
}
