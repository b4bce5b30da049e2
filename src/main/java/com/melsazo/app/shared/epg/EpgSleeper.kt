package com.melsazo.app.shared.epg

/**
 * A fun interface, so callers can pass a suspending lambda as the delay.
 */
internal fun interface EpgSleeper {
    suspend fun sleep(millis: Long)
}
