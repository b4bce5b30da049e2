package com.melsazo.app.shared.epg

import kotlinx.coroutines.delay

/**
 * A fun interface, so callers can pass a suspending lambda as the delay.
 */
fun interface EpgSleeper {
    suspend fun sleep(millis: Long)
}

/** Sleeps with a cancellable delay. */
internal val defaultEpgSleeper = EpgSleeper { millis -> delay(millis) }
