/*
 * Declares suspending storage operations for per-connection series favorites, episode indexes and
 * explicit episode watched flags; each read or list is scoped by a key or connection id.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionId

interface SeriesUserStateRepository {
    suspend fun setSeriesFavorite(
        key: SeriesUserStateKey,
        favorite: Boolean,
        updatedAtMillis: Long,
    ): SeriesUserState

    suspend fun getSeriesState(key: SeriesUserStateKey): SeriesUserState?

    suspend fun listSeriesStates(connectionId: ConnectionId): List<SeriesUserState>

    suspend fun saveEpisodeIndex(index: SeriesEpisodeIndex)

    suspend fun getEpisodeUserState(key: SeriesEpisodeUserStateKey): SeriesEpisodeUserState?

    suspend fun listEpisodeUserStates(connectionId: ConnectionId): List<SeriesEpisodeUserState>

    suspend fun listEpisodeIndexes(connectionId: ConnectionId): List<SeriesEpisodeIndex>

    /**
     * Takes the series id separately because the returned episode state carries it alongside the
     * key.
     */
    suspend fun markEpisodeWatched(
        key: SeriesEpisodeUserStateKey,
        seriesId: SeriesId,
    ): SeriesEpisodeUserState

    suspend fun markEpisodeUnwatched(key: SeriesEpisodeUserStateKey)

    /**
     * Takes a single watched value for a whole set of episode ids in one series and connection.
     */
    suspend fun setSeriesEpisodesWatched(
        connectionId: ConnectionId,
        seriesId: SeriesId,
        episodeIds: Set<SeriesEpisodeId>,
        watched: Boolean,
    )
}
