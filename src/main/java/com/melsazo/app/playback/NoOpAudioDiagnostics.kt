/*
 * Drops every event without calling the details lambda.
 */
package com.melsazo.app.playback

internal object NoOpAudioDiagnostics : AudioDiagnostics {
    override fun event(name: String, details: () -> String) = Unit
}
