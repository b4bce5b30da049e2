/*
 * Supplies SystemClock.elapsedRealtime milliseconds, which keep counting through deep sleep, as
 * the playback diagnostics clock.
 */
package com.melsazo.app.playback

import android.os.SystemClock

internal object PlaybackDiagnosticsElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
