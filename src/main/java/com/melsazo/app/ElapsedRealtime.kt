/*
 * Milliseconds since boot, deep sleep included, exposed as a () -> Long function.
 */
package com.melsazo.app

import android.os.SystemClock

private object ElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
