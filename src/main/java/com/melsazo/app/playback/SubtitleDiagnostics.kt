package com.melsazo.app.playback

import androidx.media3.ui.PlayerView

interface SubtitleDiagnostics {
    /** Whether events are recorded at all, so callers can skip gathering their details. */
    val enabled: Boolean

    /**
     * Details is a lambda so the string is built only by implementations that log it.
     */
    fun event(name: String, details: () -> String)

    /** Records the subtitle view's state for [attempt]; a null [view] means none is attached. */
    fun viewState(attempt: Long, view: PlayerView?)

    companion object {
        fun create(): SubtitleDiagnostics = NoOpSubtitleDiagnostics
    }
}
