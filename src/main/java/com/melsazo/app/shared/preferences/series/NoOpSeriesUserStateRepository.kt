package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId

/**
 * Persists nothing. Reads return null or empty lists, so later reads never see state set through
 * this object.
 */
object NoOpSeriesUserStateRepository : SeriesUserStateRepository {
    override suspend fun setSeriesFavorite(
        key: SeriesUserStateKey,
        favorite: Boolean,
        updatedAtMillis: Long,
    ): SeriesUserState = SeriesUserState(
        key = key,
        isFavorite = favorite,
        favoritedAtMillis = if (favorite) updatedAtMillis.coerceAtLeast(0L) else null,
    )

    override suspend fun getSeriesState(key: SeriesUserStateKey): SeriesUserState? = null

    override suspend fun listSeriesStates_aN4LNQ0(connectionId: String): List<SeriesUserState> = emptyList()

    override suspend fun markEpisodeWatched_YSjAbcg(
        key: SeriesEpisodeUserStateKey,
        seriesId: SeriesId,
    ): SeriesEpisodeUserState = SeriesEpisodeUserState(
        key = key,
        seriesId = seriesId,
    )

    override suspend fun markEpisodeUnwatched(key: SeriesEpisodeUserStateKey) = Unit

    /**
     * Bulk watched changes are discarded for any episode set, empty or not.
     */
    override suspend fun setSeriesEpisodesWatched_2iNyqf0(
        connectionId: String,
        seriesId: SeriesId,
        episodeIds: Set<SeriesEpisodeId>,
        watched: Boolean,
    ) = Unit

    override suspend fun getEpisodeUserState(key: SeriesEpisodeUserStateKey): SeriesEpisodeUserState? = null

    override suspend fun listEpisodeUserStates_aN4LNQ0(connectionId: String): List<SeriesEpisodeUserState> =
        emptyList()

    override suspend fun saveEpisodeIndex(index: SeriesEpisodeIndex) = Unit

    override suspend fun listEpisodeIndexes_aN4LNQ0(connectionId: String): List<SeriesEpisodeIndex> = emptyList()
}
