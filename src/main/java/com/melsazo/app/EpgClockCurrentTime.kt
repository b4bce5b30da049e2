/*
 * Implements EpgClock by reporting wall-clock epoch milliseconds from the system clock.
 */
package com.melsazo.app

import com.melsazo.app.shared.epg.EpgClock

private object EpgClockCurrentTime : EpgClock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
