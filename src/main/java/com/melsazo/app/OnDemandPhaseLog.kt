package com.melsazo.app

/**
 * A null phase means no phase has been recorded yet.
 */
private class OnDemandPhaseLog(
    var phase: OnDemandPlaybackPhase? = null
)
