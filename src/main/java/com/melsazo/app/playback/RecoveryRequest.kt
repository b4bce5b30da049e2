/*
 * Groups one reconnection attempt with its recovery position, automatic attempt number and limit.
 */
package com.melsazo.app.playback

data class RecoveryRequest(
    val attempt: ReconnectionAttempt,
    val position: RecoveryPosition,
    val automaticAttempt: Int?,
    val automaticLimit: Int
)
