/*
 * Names three audio output modes: PCM, encoded passthrough and encoded offload.
 */
package com.melsazo.app.playback

internal enum class DiagnosticAudioOutput {
    Pcm,
    EncodedPassthrough,
    EncodedOffload,
}
