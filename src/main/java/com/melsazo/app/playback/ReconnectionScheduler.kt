/*
 * Schedules a callback after delayMs and returns a timer whose cancel() stops it.
 */
package com.melsazo.app.playback

fun interface ReconnectionScheduler {
    fun schedule(delayMs: Long, callback: () -> Unit): ReconnectionTimer
}
