package com.melsazo.app.shared.license

/**
 * Non-secret local anchor for trusted time: the server epoch together with the elapsed, wall-clock and
 * boot-count readings observed when it was recorded.
 */
data class TrustedTimeAnchor(
    val serverEpochMillis: Long,
    val observedElapsedMillis: Long,
    val observedWallMillis: Long,
    val bootCount: Long?,
    val highWaterEpochMillis: Long,
    val hold: AuthoritativeAccessHold? = null,
)
