/*
 * Event sink whose details are built lazily; create returns the no-op implementation.
 */
package com.melsazo.app.playback

interface AudioDiagnostics {
    fun event(name: String, details: () -> String)

    companion object {
        fun create(): AudioDiagnostics = NoOpAudioDiagnostics
    }
}
