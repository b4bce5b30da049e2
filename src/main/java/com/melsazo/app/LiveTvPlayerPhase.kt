/*
 * Six plain constants from Resolving to Failure; their ordinals follow declaration order, so
 * reordering them changes those values.
 */
package com.melsazo.app

enum class LiveTvPlayerPhase {
    Resolving,
    Preparing,
    Buffering,
    Playing,
    Paused,
    Failure,
}
