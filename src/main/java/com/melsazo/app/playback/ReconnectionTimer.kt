/*
 * ReconnectionScheduler.schedule returns this handle, and cancel() is its only operation.
 */
package com.melsazo.app.playback

fun interface ReconnectionTimer {
    fun cancel()
}
