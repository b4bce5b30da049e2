/*
 * Declares per-connection storage of each movie's favorite flag and explicit watched mark; every
 * write returns the resulting state, so callers need not read it again.
 */
package com.melsazo.app.shared.preferences.vod

import com.melsazo.app.shared.domain.connection.ConnectionId

interface VodMovieUserStateRepository {
    suspend fun listMovieStates(connectionId: ConnectionId): List<VodMovieUserState>

    suspend fun getMovieState(key: VodMovieUserStateKey): VodMovieUserState?

    suspend fun markWatched(key: VodMovieUserStateKey): VodMovieUserState

    suspend fun markUnwatched(key: VodMovieUserStateKey): VodMovieUserState

    suspend fun setFavorite(
        key: VodMovieUserStateKey,
        favorite: Boolean,
        updatedAtMillis: Long,
    ): VodMovieUserState
}
