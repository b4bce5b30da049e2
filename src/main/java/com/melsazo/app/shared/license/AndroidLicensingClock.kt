/*
 * Reads the system wall clock and SystemClock's elapsed realtime since boot for licensing.
 */
package com.melsazo.app.shared.license

import android.os.SystemClock

class AndroidLicensingClock : LicensingClock {
    override fun wallTimeMillis(): Long = System.currentTimeMillis()

    override fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime()
}
