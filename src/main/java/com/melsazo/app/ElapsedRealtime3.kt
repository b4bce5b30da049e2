/*
 * Supplies boot-relative elapsed milliseconds, sleep included, through the () -> Long type.
 */
package com.melsazo.app

import android.os.SystemClock

private object ElapsedRealtime3 : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
