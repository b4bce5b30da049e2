/*
 * Trial state with start and expiry times in epoch millis plus the remaining seconds.
 */
package com.melsazo.app.shared.license

data class TrialSnapshot(val status: TrialStatus, val startedAtEpochMillis: Long, val expiresAtEpochMillis: Long, val remainingSeconds: Long)
