/*
 * Resume point after recovery: the live edge, a VOD checkpoint offset, or the default.
 */
package com.melsazo.app.playback

sealed interface RecoveryPosition {
    data object LiveEdge : RecoveryPosition

    data class VodCheckpoint(val positionMs: Long) : RecoveryPosition

    data object DefaultVodPosition : RecoveryPosition
}
