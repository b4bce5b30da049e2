/*
 * Models the stages of series playback as a closed set, so a when over them must handle resolving,
 * preparing, playing, paused, buffering and failure, and each stage carries a SeriesPlaybackInfo.
 */
package com.melsazo.app.shared.presentation.series

sealed interface SeriesPlaybackScreen {
    val info: SeriesPlaybackInfo

    /**
     * Resolving is the only stage with no attempt number, and Failure is the only one that adds a
     * message.
     */
    data class Resolving(override val info: SeriesPlaybackInfo) : SeriesPlaybackScreen

    data class Preparing(
        override val info: SeriesPlaybackInfo,
        val attempt: Long,
    ) : SeriesPlaybackScreen

    data class Playing(
        override val info: SeriesPlaybackInfo,
        val attempt: Long,
    ) : SeriesPlaybackScreen

    data class Paused(
        override val info: SeriesPlaybackInfo,
        val attempt: Long,
    ) : SeriesPlaybackScreen

    data class Buffering(
        override val info: SeriesPlaybackInfo,
        val attempt: Long,
    ) : SeriesPlaybackScreen

    data class Failure(
        override val info: SeriesPlaybackInfo,
        val message: String,
        val attempt: Long,
    ) : SeriesPlaybackScreen
}
