/*
 * EpgClock whose nowMillis returns the current system wall-clock time in epoch milliseconds.
 */
package com.melsazo.app

import com.melsazo.app.shared.epg.EpgClock

private object EpgClockCurrentTime2 : EpgClock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
