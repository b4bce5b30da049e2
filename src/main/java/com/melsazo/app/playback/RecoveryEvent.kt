/*
 * Names the recovery steps that get reported, one for each state past Playing.
 */
package com.melsazo.app.playback

enum class RecoveryEvent {
    Scheduled,
    Reopening,
    Recovered,
    Exhausted,
    Cancelled;

    companion object {
        /**
         * The else branch returns null for Idle and Playing, and each other state maps to the
         * event of the same step.
         */
        fun from(state: ReconnectionState): RecoveryEvent? = when (state) {
            is ReconnectionState.RecoveryScheduled -> Scheduled
            is ReconnectionState.Recovering -> Reopening
            is ReconnectionState.Recovered -> Recovered
            is ReconnectionState.Exhausted -> Exhausted
            is ReconnectionState.Cancelled -> Cancelled
            else -> null
        }
    }
}
