package com.melsazo.app.shared.license

/**
 * The two clocks licensing reads: the wall clock, which the user can change, and the elapsed
 * realtime since boot, which only moves forward within one boot.
 */
interface LicensingClock {
    fun wallTimeMillis(): Long

    fun elapsedRealtimeMillis(): Long
}
