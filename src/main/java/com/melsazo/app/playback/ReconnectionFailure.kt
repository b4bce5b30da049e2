/*
 * Pairs a failure kind with a retry delay that must not be negative.
 */
package com.melsazo.app.playback

data class ReconnectionFailure(
    val kind: ReconnectionFailureKind,
    val retryAfterMs: Long = 0L,
) {
    init {
        require(retryAfterMs >= 0L)
    }
}
