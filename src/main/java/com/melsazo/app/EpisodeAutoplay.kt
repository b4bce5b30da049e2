package com.melsazo.app

import kotlinx.coroutines.delay

/** Delay before the next episode starts automatically. */
const val EpisodeAutoplayDelayMs = 10_000L

/** Counts down to [playNext] using the [now] clock, reporting the remaining time through [onTick].
 *  Stops without calling [playNext] once [isCurrent] returns false.
 */
suspend fun runEpisodeCountdown(
    now: () -> Long,
    isCurrent: () -> Boolean,
    onTick: (remainingMs: Long) -> Unit,
    playNext: () -> Unit,
) {
    // The deadline is fixed once, so slow ticks or late wake-ups never stretch the total wait.
    val deadline = now() + EpisodeAutoplayDelayMs
    while (isCurrent()) {
        val remaining = deadline - now()
        if (remaining <= 0) {
            playNext()
            return
        }
        onTick(remaining)
        // Sleeps at most 100 ms, so onTick updates often and isCurrent is rechecked; e.g. 2,350 ms
        // left still sleeps 100 ms.
        delay(remaining.coerceAtMost(100L))
    }
}
