/*
 * Failure kinds for playback resolution, each with a user-facing message: an unavailable and a
 * generic variant for channels, movies and episodes.
 */
package com.melsazo.app.shared.playback

enum class PlaybackResolutionError(val message: String) {
    SOURCE_UNAVAILABLE("This channel is no longer available."),
    GENERIC("The channel could not be prepared."),
    MOVIE_UNAVAILABLE("This movie is no longer available."),
    MOVIE_GENERIC("This movie could not be played."),
    EPISODE_UNAVAILABLE("This episode is no longer available."),
    EPISODE_GENERIC("This episode could not be played."),
}
