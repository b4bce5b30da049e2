/*
 * States of the trial unlock code display. Only CodeAvailable carries the code, and its toString
 * redacts that code.
 */
package com.melsazo.app.shared.license

sealed interface TrialUnlockState {
    data object Preparing: TrialUnlockState
    class CodeAvailable(val displayCode: String, val remainingSeconds: Long): TrialUnlockState { override fun toString(): String="CodeAvailable([redacted], remainingSeconds=$remainingSeconds)" }
    data object Retry: TrialUnlockState
    /**
     * Carries the remaining seconds of the rate limit.
     */
    data class RateLimited(val remainingSeconds: Long): TrialUnlockState
    data object CodeExpired: TrialUnlockState
}
