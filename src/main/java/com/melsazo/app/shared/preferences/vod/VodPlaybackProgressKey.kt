/*
 * Identifies one movie's playback progress by connection and movie id, with both values hidden
 * from its string form.
 */
package com.melsazo.app.shared.preferences.vod

import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId

data class VodPlaybackProgressKey(
    val connectionId: ConnectionId,
    val movieId: VodMovieId,
) {
    override fun toString(): String = "VodPlaybackProgressKey(connectionId=[redacted], movieId=[redacted])"
}
