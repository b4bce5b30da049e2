/*
 * Names four playback states for diagnostics: idle, buffering, ready and ended.
 */
package com.melsazo.app.playback

internal enum class DiagnosticPlaybackState {
    Idle,
    Buffering,
    Ready,
    Ended,
}
