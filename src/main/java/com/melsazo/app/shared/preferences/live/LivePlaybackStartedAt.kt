package com.melsazo.app.shared.preferences.live

/** Epoch milliseconds at which playback started. */
@JvmInline
value class LivePlaybackStartedAt(val epochMilliseconds: Long) {
    /**
     * Hides the timestamp so viewing times stay out of logs.
     */
    override fun toString(): String = "LivePlaybackStartedAt([redacted])"
}
