/*
 * Models the playback screen as one state from a closed set. Each state carries the current
 * PlaybackInfo, so callers can read info without matching the state. Every state except Resolving
 * also carries an attempt number, and Failure adds a message.
 */
package com.melsazo.app.shared.presentation.playback

sealed interface PlaybackScreen {
    val info: PlaybackInfo

    data class Resolving(
        override val info: PlaybackInfo,
    ) : PlaybackScreen

    data class Preparing(
        override val info: PlaybackInfo,
        val attempt: Long,
    ) : PlaybackScreen

    data class Buffering(
        override val info: PlaybackInfo,
        val attempt: Long,
    ) : PlaybackScreen

    data class Playing(
        override val info: PlaybackInfo,
        val attempt: Long,
    ) : PlaybackScreen

    data class Paused(
        override val info: PlaybackInfo,
        val attempt: Long,
    ) : PlaybackScreen

    data class Failure(
        override val info: PlaybackInfo,
        val message: String,
        val attempt: Long,
    ) : PlaybackScreen
}
