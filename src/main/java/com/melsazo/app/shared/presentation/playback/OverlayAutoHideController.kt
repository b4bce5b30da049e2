/*
 * Runs one cancellable timer on the given scope that calls back after a fixed delay, and tells
 * whether a playback screen should auto-hide its overlay. A generation counter lets each restart
 * or cancel supersede any earlier timer.
 */
package com.melsazo.app.shared.presentation.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class OverlayAutoHideController(
    private val scope: CoroutineScope,
    private val timeoutMillis: Long = 4_000L,
) {
    private var job: Job? = null
    private var generation: Long = 0

    fun restart(onElapsed: () -> Unit) {
        cancel()
        val expectedGeneration = ++generation
        job = scope.launch {
            delay(timeoutMillis)
            // A later restart or cancel bumps the generation and invalidates this timer.
            if (expectedGeneration == generation) {
                job = null
                onElapsed()
            }
        }
    }

    fun cancel() {
        generation++
        job?.cancel()
        job = null
    }
}

/**
 * True only while playing, with the overlay shown and no selector open.
 */
internal fun PlaybackScreen.shouldAutoHideOverlay(): Boolean {
    return this is PlaybackScreen.Playing &&
        info.overlayVisible &&
        info.selector == PlaybackSelector.None
}
