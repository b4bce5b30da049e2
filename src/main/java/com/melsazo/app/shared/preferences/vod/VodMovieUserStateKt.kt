/*
 * Works out whether a movie counts as watched, in progress or unwatched: vodMovieWatchedState
 * normalizes the stored progress and reduces it and the user's explicit mark to three flags, which
 * deriveWatchedState ranks.
 */
@file:JvmName("VodMovieUserStateKt")

package com.melsazo.app.shared.preferences.vod

fun deriveWatchedState(
    hasIncompleteProgress: Boolean,
    automaticallyCompleted: Boolean,
    explicitlyWatched: Boolean,
): WatchedState = when {
    // Watched outranks in progress, so a movie marked watched stays Watched even when it still has
    // a resume position.
    explicitlyWatched || automaticallyCompleted -> WatchedState.Watched
    hasIncompleteProgress -> WatchedState.InProgress
    else -> WatchedState.Unwatched
}

fun vodMovieWatchedState(
    progress: VodPlaybackProgress?,
    userState: VodMovieUserState?,
): WatchedState {
    val normalizedProgress = progress?.let(VodPlaybackProgressPolicy::normalize)
    return deriveWatchedState(
        hasIncompleteProgress = VodPlaybackProgressPolicy.resumePosition(normalizedProgress) != null,
        automaticallyCompleted = normalizedProgress?.completed == true,
        explicitlyWatched = userState?.explicitlyWatched == true,
    )
}
