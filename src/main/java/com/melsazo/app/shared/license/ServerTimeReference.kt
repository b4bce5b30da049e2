package com.melsazo.app.shared.license

data class ServerTimeReference(val serverEpochMillis: Long, val observedElapsedRealtimeMillis: Long) {
    // Null when the elapsed-realtime clock is behind the observation or the sum would overflow.
    fun estimatedNowMillis(clock: LicensingClock): Long? {
        val elapsed = clock.elapsedRealtimeMillis(); if (elapsed < observedElapsedRealtimeMillis) return null
        // Example: server 1000, observed 50, elapsed 80 gives 1000 + 30 = 1030.
        val delta = elapsed - observedElapsedRealtimeMillis; return serverEpochMillis.takeIf { it <= Long.MAX_VALUE - delta }?.plus(delta)
    }
}
