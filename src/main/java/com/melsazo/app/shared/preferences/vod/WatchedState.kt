/*
 * Lists the three watched states a VOD item can have.
 */
package com.melsazo.app.shared.preferences.vod

enum class WatchedState {
    Unwatched,
    InProgress,
    Watched,
}
