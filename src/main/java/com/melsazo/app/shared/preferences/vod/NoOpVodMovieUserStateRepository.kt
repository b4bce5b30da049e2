/*
 * Implements movie user state storage that keeps nothing: reads find no state, and each write
 * returns a state built only from its arguments, so no call sees the result of an earlier one.
 */
package com.melsazo.app.shared.preferences.vod

import com.melsazo.app.shared.domain.connection.ConnectionId

object NoOpVodMovieUserStateRepository : VodMovieUserStateRepository {
    override suspend fun listMovieStates(connectionId: ConnectionId): List<VodMovieUserState> = emptyList()

    override suspend fun getMovieState(key: VodMovieUserStateKey): VodMovieUserState? = null

    override suspend fun markWatched(key: VodMovieUserStateKey): VodMovieUserState =
        VodMovieUserState(key = key, explicitlyWatched = true)

    override suspend fun markUnwatched(key: VodMovieUserStateKey): VodMovieUserState =
        VodMovieUserState(key = key)

    /**
     * The timestamp is kept only when favorite is true, so unfavoriting returns a null
     * favoriteUpdatedAtMillis.
     */
    override suspend fun setFavorite(
        key: VodMovieUserStateKey,
        favorite: Boolean,
        updatedAtMillis: Long,
    ): VodMovieUserState =
        VodMovieUserState(
            key = key,
            favorite = favorite,
            favoriteUpdatedAtMillis = updatedAtMillis.takeIf { favorite },
        )
}
