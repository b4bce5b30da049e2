/*
 * Supplies SystemClock.elapsedRealtime milliseconds, which keep counting through deep sleep, as
 * the recovery timing clock.
 */
package com.melsazo.app.playback

import android.os.SystemClock

internal object RecoveryElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
