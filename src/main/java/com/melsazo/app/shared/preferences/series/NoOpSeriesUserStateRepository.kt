/*
 * Implements SeriesUserStateRepository without persisting any state. All lookups and lists come
 * back empty or null, and watched, unwatched and index writes return Unit. The two setters return
 * freshly built state objects, so a getSeriesState call right after setSeriesFavorite still
 * returns null.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionId

object NoOpSeriesUserStateRepository : SeriesUserStateRepository {
    override suspend fun setSeriesFavorite(
        key: SeriesUserStateKey,
        favorite: Boolean,
        updatedAtMillis: Long,
    ): SeriesUserState = SeriesUserState(
        key = key,
        favorite = favorite,
        favoriteUpdatedAtMillis = if (favorite) updatedAtMillis.coerceAtLeast(0L) else null,
    )

    override suspend fun getSeriesState(key: SeriesUserStateKey): SeriesUserState? = null

    override suspend fun listSeriesStates(connectionId: ConnectionId): List<SeriesUserState> = emptyList()

    override suspend fun markEpisodeWatched(
        key: SeriesEpisodeUserStateKey,
        seriesId: SeriesId,
    ): SeriesEpisodeUserState = SeriesEpisodeUserState(
        key = key,
        seriesId = seriesId,
    )

    override suspend fun markEpisodeUnwatched(key: SeriesEpisodeUserStateKey) = Unit

    override suspend fun setSeriesEpisodesWatched(
        connectionId: ConnectionId,
        seriesId: SeriesId,
        episodeIds: Set<SeriesEpisodeId>,
        watched: Boolean,
    ) = Unit

    override suspend fun getEpisodeUserState(key: SeriesEpisodeUserStateKey): SeriesEpisodeUserState? = null

    override suspend fun listEpisodeUserStates(connectionId: ConnectionId): List<SeriesEpisodeUserState> =
        emptyList()

    override suspend fun saveEpisodeIndex(index: SeriesEpisodeIndex) = Unit

    override suspend fun listEpisodeIndexes(connectionId: ConnectionId): List<SeriesEpisodeIndex> = emptyList()
}
