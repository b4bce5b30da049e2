/*
 * Outcome of resolving playback: a playable source or a failure reason.
 */
package com.melsazo.app.shared.playback

sealed interface PlaybackResolutionResult {
    data class Success(val source: PlaybackSource) : PlaybackResolutionResult
    data class Failure(val error: PlaybackResolutionError) : PlaybackResolutionResult
}
