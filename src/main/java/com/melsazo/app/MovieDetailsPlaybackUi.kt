package com.melsazo.app

/**
 * Play starts from the beginning. Resume carries the position to continue from, in milliseconds.
 */
sealed interface MovieDetailsPlaybackUi {
    data object Play : MovieDetailsPlaybackUi
    data class Resume(val positionMs: Long) : MovieDetailsPlaybackUi
}
