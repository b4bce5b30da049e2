package com.melsazo.app

/**
 * Pure policy for load-state motion. With reduce-motion on, sweeps and pulses
 * are off and the reveal delay is zero; the crossfade duration goes through
 * [ForgeCinematicMotion]. Pure and testable; no Compose dependencies.
 */
object ForgeLoadingMotion {
    const val RevealDelayMs: Long = 180L
    const val CrossfadeMs: Int = 260
    const val SweepCycleMs: Int = 1_600
    const val PulseMinAlpha: Float = 0.55f
    const val PulseMaxAlpha: Float = 1f
    const val PulseHalfCycleMs: Int = 900

    // Maximum number of refresh pulse cycles.
    const val PulseMaxCycles: Int = 8

    fun revealDelayMs(reduceMotion: Boolean): Long =
        if (reduceMotion) 0L else RevealDelayMs

    /**
     * Sweep and pulse follow one rule: both run only with reduce-motion off.
     */
    fun sweepEnabled(reduceMotion: Boolean): Boolean =
        !reduceMotion

    fun pulseEnabled(reduceMotion: Boolean): Boolean =
        !reduceMotion

    /**
     * Unlike the reveal delay, the reduced crossfade duration is decided by ForgeCinematicMotion,
     * not fixed here.
     */
    fun crossfadeMs(reduceMotion: Boolean): Int =
        ForgeCinematicMotion.duration(CrossfadeMs, reduceMotion)
}
