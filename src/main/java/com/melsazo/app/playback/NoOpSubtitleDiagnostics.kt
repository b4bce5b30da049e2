/*
 * Reports itself disabled and ignores all events and view snapshots, never evaluating details or
 * reading the view.
 */
package com.melsazo.app.playback

import androidx.media3.ui.PlayerView

internal object NoOpSubtitleDiagnostics : SubtitleDiagnostics {
    override val enabled = false
    override fun event(name: String, details: () -> String) = Unit
    override fun viewState(attempt: Long, view: PlayerView?) = Unit
}
