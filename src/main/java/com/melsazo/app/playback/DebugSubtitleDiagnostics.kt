/*
 * Logs subtitle events and snapshots a PlayerView's subtitle view state, writing a log line only
 * when the snapshot differs from the one last logged.
 */
package com.melsazo.app.playback

import android.util.Log
import android.view.View
import androidx.media3.ui.PlayerView

private object DebugSubtitleDiagnostics : SubtitleDiagnostics {
    override val enabled = true
    /**
     * Shared by every caller of this singleton, and null at first, so the first snapshot always
     * logs.
     */
    private var lastViewState: ViewState? = null

    override fun event(name: String, details: () -> String) {
        Log.i("ForgeSubs", "$name ${details()}")
    }

    /**
     * A null view or subtitle view gives false flags and a size of -1. Because attempt is part of
     * the snapshot, a new attempt number always logs.
     */
    override fun viewState(attempt: Long, view: PlayerView?) {
        val subtitleView = view?.subtitleView
        val state = ViewState(
            attempt = attempt,
            attached = view?.player != null,
            exists = subtitleView != null,
            visible = subtitleView?.visibility == View.VISIBLE,
            width = subtitleView?.width ?: -1,
            height = subtitleView?.height ?: -1
        )
        // Emit only changes so diagnostics do not flood logcat.
        if (state == lastViewState) return
        lastViewState = state
        event("subtitle_view_state") {
            "attempt=${state.attempt} attached=${state.attached} exists=${state.exists} " +
                "visible=${state.visible} width=${state.width} height=${state.height}"
        }
    }

    private data class ViewState(
        val attempt: Long,
        val attached: Boolean,
        val exists: Boolean,
        val visible: Boolean,
        val width: Int,
        val height: Int
    )
}
