/*
 * Models the playback screen as a closed set of states, each carrying the same VodPlaybackInfo, so
 * a when over them must cover every case.
 */
package com.melsazo.app.shared.presentation.vod

sealed interface VodPlaybackScreen {
    val info: VodPlaybackInfo
    data class Resolving(override val info: VodPlaybackInfo) : VodPlaybackScreen
    /**
     * Every state after Resolving also carries an attempt value, and Failure adds a message.
     */
    data class Preparing(override val info: VodPlaybackInfo, val attempt: Long) : VodPlaybackScreen
    data class Playing(override val info: VodPlaybackInfo, val attempt: Long) : VodPlaybackScreen
    data class Paused(override val info: VodPlaybackInfo, val attempt: Long) : VodPlaybackScreen
    data class Buffering(override val info: VodPlaybackInfo, val attempt: Long) : VodPlaybackScreen
    data class Failure(override val info: VodPlaybackInfo, val message: String, val attempt: Long) : VodPlaybackScreen
}
