/*
 * Monotonic milliseconds since boot, unaffected by wall-clock changes, as () -> Long.
 */
package com.melsazo.app

import android.os.SystemClock

private object ElapsedRealtime2 : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
