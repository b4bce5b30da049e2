/*
 * Mutable holder for one optional playback phase, which starts as null.
 */
package com.melsazo.app

internal class OnDemandPhaseLog(
    var phase: OnDemandPlaybackPhase? = null
)
