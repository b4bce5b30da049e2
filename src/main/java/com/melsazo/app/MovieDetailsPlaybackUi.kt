package com.melsazo.app

import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressPolicy

/**
 * Play starts from the beginning. Resume carries the position to continue from, in milliseconds.
 */
sealed interface MovieDetailsPlaybackUi {
    data object Play : MovieDetailsPlaybackUi
    data class Resume(val positionMs: Long) : MovieDetailsPlaybackUi
}

// Offers resuming when the policy reports a resume position, otherwise plain playback.
fun movieDetailsPlaybackUi(progress: VodPlaybackProgress?): MovieDetailsPlaybackUi =
    VodPlaybackProgressPolicy.resumePosition(progress)?.let { MovieDetailsPlaybackUi.Resume(it) }
        ?: MovieDetailsPlaybackUi.Play
