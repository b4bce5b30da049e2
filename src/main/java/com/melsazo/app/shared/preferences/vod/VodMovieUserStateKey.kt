/*
 * Identifies one movie's user state by connection and movie id, and its toString hides both values
 * from logs.
 */
package com.melsazo.app.shared.preferences.vod

import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId

data class VodMovieUserStateKey(
    val connectionId: ConnectionId,
    val movieId: VodMovieId,
) {
    override fun toString(): String = "VodMovieUserStateKey(connectionId=[redacted], movieId=[redacted])"
}
