/*
 * Runs one series-details screen as a single mutable `state` that moves from null to Loading to
 * Loaded or Failure. `open` resolves the connection profile, fetches details through a cache keyed
 * by connection and series, joins stored playback progress and favorite/watched state, and commits
 * the result. A `generation` counter is captured before every suspending path and checked
 * afterwards, so a superseded `open`, or one interrupted by `close`, never overwrites newer state.
 * Selection and navigation methods read the committed Loaded screen synchronously. Mutations write
 * through `userStateRepository` and then rebuild the screen through `refreshUserState`.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.CatalogLoadLogger
import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.NoOpCatalogLoadLogger
import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.catalog.series.SeriesDetailsResult
import com.melsazo.app.shared.catalog.series.SeriesDetailsSource
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.catalog.series.resolveNextEpisode
import com.melsazo.app.shared.catalog.series.resolvePreviousEpisode
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import com.melsazo.app.shared.preferences.series.NoOpSeriesEpisodePlaybackProgressRepository
import com.melsazo.app.shared.preferences.series.NoOpSeriesUserStateRepository
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressRepository
import com.melsazo.app.shared.preferences.series.SeriesEpisodeUserState
import com.melsazo.app.shared.preferences.series.SeriesEpisodeUserStateKey
import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.series.SeriesUserStateKey
import com.melsazo.app.shared.preferences.series.SeriesUserStateRepository
import com.melsazo.app.shared.preferences.series.aggregateSeasonWatchedState
import com.melsazo.app.shared.preferences.series.aggregateSeriesWatchedState
import com.melsazo.app.shared.preferences.series.seriesEpisodeWatchedState
import java.util.concurrent.CancellationException

/**
 * All collaborators except the connection repository and source default to no-op implementations.
 * Both clocks default to returning 0, so trace timings and favorite timestamps are 0 unless real
 * clocks are injected.
 */
class SeriesDetailsPresenter(
    private val repository: ConnectionRepository,
    private val source: SeriesDetailsSource,
    private val progressRepository: SeriesEpisodePlaybackProgressRepository = NoOpSeriesEpisodePlaybackProgressRepository,
    private val userStateRepository: SeriesUserStateRepository = NoOpSeriesUserStateRepository,
    private val loadLogger: CatalogLoadLogger = NoOpCatalogLoadLogger,
    private val elapsedRealtimeMillis: () -> Long = { 0L },
    private val nowMillis: () -> Long = { 0L },
) {
    // Incremented by every `open` and `close`. Asynchronous work compares its captured value with
    // this field to decide whether it may still commit.
    private var generation = 0
    // Together with `lastRequest`, this remembers the current session for `retry` and for
    // user-state reads and writes. Both are cleared by `close`.
    private var connectionId: ConnectionId? = null
    private var lastRequest: SeriesDetailsRequest? = null
    // Null before the first `open` and after `close`. Every public method returns this field
    // whenever it declines to act.
    private var state: SeriesDetailsScreen? = null
    // The cache has no size limit and survives `close`; only `clearCache` empties it. It only ever
    // holds details whose seriesId matches the requested one.
    private val detailsCache = linkedMapOf<Pair<ConnectionId, SeriesId>, SeriesDetails>()

    // This convenience overload builds the request from a catalog item and an optional episode to
    // preselect.
    suspend fun open(
        connectionId: ConnectionId,
        series: SeriesItem,
        preferredEpisodeId: SeriesEpisodeId? = null,
        forceRefresh: Boolean = false,
    ): SeriesDetailsScreen? = open(
        connectionId = connectionId,
        request = SeriesDetailsRequest.from(series, preferredEpisodeId),
        forceRefresh = forceRefresh,
    )

    // Returns the screen this call committed, or, if a newer `open` or `close` happened while it
    // was suspended, whatever state that newer call left.
    suspend fun open(
        connectionId: ConnectionId,
        request: SeriesDetailsRequest,
        forceRefresh: Boolean = false,
    ): SeriesDetailsScreen? {
        // Each load gets a token; results of a superseded load leave the current state untouched.
        val token = generation + 1
        generation = token
        val trace = CatalogLoadTrace("SeriesDetails", token.toLong(), loadLogger, elapsedRealtimeMillis)
        trace.event("DETAIL_LOAD_START", "forceRefresh" to forceRefresh)
        this.connectionId = connectionId
        lastRequest = request
        // Loading is committed before the first suspension, so `currentScreen` shows it
        // immediately, with the poster and label the caller already had.
        state = SeriesDetailsScreen.Loading(request.seriesId, request.title, posterUrl = request.posterUrl, episodeLabel = request.episodeLabel)
        return try {
            val profile = repository.findById(connectionId)
            // This is the first staleness check after a suspension. A newer call owns `state` now,
            // so it is returned untouched.
            if (token != generation) return state
            // A missing profile or a non-Xtream profile fails with stage PROFILE.
            val xtream = profile as? XtreamConnectionProfile ?: return fail(request, trace, "PROFILE")
            // Null details produce a DETAIL failure only while this load is still current.
            // Otherwise the newer state is returned.
            val details = loadDetails(xtream, request, trace, forceRefresh) ?: return if (token == generation) fail(request, trace, "DETAIL") else state
            if (token != generation || details.seriesId != request.seriesId) return state
            // For a preferred episode, seasons are scanned in order and the pair for the first
            // season containing that id is kept. An id that isn't present leaves this null.
            val preferred = request.preferredEpisodeId?.let { id ->
                details.seasons.firstNotNullOfOrNull { season -> season.episodes.firstOrNull { it.id == id }?.let { season to it } }
            }
            // Without a match, `initialSeason` picks the season. It is null only when the series
            // has no seasons.
            val initialSeason = preferred?.first ?: initialSeason(details.seasons)
            // These three reads suspend, which is why the generation is checked once more before
            // committing.
            val progress = readProgress(connectionId, details)
            val userState = readSeriesState(SeriesUserStateKey(connectionId, request.seriesId))
            val episodeStates = readEpisodeUserStates(connectionId, details)
            if (token == generation) {
                val loaded = loadedScreen(
                    request.seriesId,
                    details.title,
                    details,
                    initialSeason?.seasonNumber,
                    preferred?.second?.id ?: initialSeason?.episodes?.firstOrNull()?.id,
                    progress,
                    userState,
                    episodeStates,
                    posterUrl = details.coverUrl ?: request.posterUrl,
                    episodeLabel = request.episodeLabel,
                )
                state = loaded
                trace.event("COMMIT")
                trace.event("LOAD_SUCCESS", "totalMs" to trace.totalElapsedMillis())
                loaded
            } else state
        } catch (error: CancellationException) {
            trace.event("LOAD_CANCELLED", "stage" to "PRESENTER")
            if (token == generation) fail(request, trace, "CANCELLED")
            throw error
        } catch (error: Exception) {
            trace.event("LOAD_FAILURE", "stage" to "PRESENTER", "exception" to (error::class.simpleName ?: "Exception"))
            if (token == generation) fail(request, trace, "PRESENTER") else state
        }
    }

    // Fetches details for a one-off action without touching `state`, `generation` or tracing,
    // though it reads and fills the cache. It returns null for a non-Xtream profile, an
    // unavailable or failed result, or an exception inside `loadDetails`. Exceptions from
    // `findById` are not caught here.
    suspend fun detailsForAction(connectionId: ConnectionId, series: SeriesItem): SeriesDetails? {
        val profile = repository.findById(connectionId) as? XtreamConnectionProfile ?: return null
        return try {
            loadDetails(profile, SeriesDetailsRequest.from(series), trace = null, forceRefresh = false)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    // Does nothing and returns the current state if nothing was opened or after `close`. Otherwise
    // it replays the last request and bypasses the cache.
    suspend fun retry(): SeriesDetailsScreen? {
        val currentConnectionId = connectionId ?: return state
        val request = lastRequest ?: return state
        return open(currentConnectionId, request, forceRefresh = true)
    }

    // Only acts on a Loaded screen. An unknown season number leaves state as is. Changing season
    // resets the selection to that season's first episode, or to null if the season is empty.
    fun selectSeason(number: Int): SeriesDetailsScreen? {
        val loaded = state as? SeriesDetailsScreen.Loaded ?: return state
        val season = loaded.details.seasons.firstOrNull { it.seasonNumber == number } ?: return state
        return loaded.copy(
            selectedSeasonNumber = number,
            selectedEpisodeId = season.episodes.firstOrNull()?.id,
        ).also { state = it }
    }

    // The season is taken from the first season that contains the id, so selecting an episode also
    // moves the season selection.
    fun selectEpisode(id: SeriesEpisodeId): SeriesDetailsScreen? {
        val loaded = state as? SeriesDetailsScreen.Loaded ?: return state
        val season = loaded.details.seasons.firstOrNull { it.episodes.any { episode -> episode.id == id } }
            ?: return state
        return loaded.copy(
            selectedSeasonNumber = season.seasonNumber,
            selectedEpisodeId = id,
        ).also { state = it }
    }

    // This is a pure query: it does not change the selection. `nextEpisode` and `previousEpisode`
    // both return null unless a Loaded screen has a selected episode.
    fun nextEpisode(): SeriesEpisode? {
        val loaded = state as? SeriesDetailsScreen.Loaded ?: return null
        val selected = loaded.selectedEpisodeId ?: return null
        return resolveNextEpisode(loaded.details, selected)
    }

    fun previousEpisode(): SeriesEpisode? {
        val loaded = state as? SeriesDetailsScreen.Loaded ?: return null
        val selected = loaded.selectedEpisodeId ?: return null
        return resolvePreviousEpisode(loaded.details, selected)
    }

    // Merges one progress update synchronously, without reading repositories. Updates for another
    // connection, or for an episode absent from these details, are ignored. Watched aggregates are
    // then recomputed from the merged map.
    fun applyProgress(progress: SeriesEpisodePlaybackProgress?): SeriesDetailsScreen? {
        val loaded = state as? SeriesDetailsScreen.Loaded ?: return state
        val currentConnectionId = connectionId
        if (progress == null || currentConnectionId == null || progress.key.connectionId != currentConnectionId) return state
        val episodeId = progress.key.episodeId
        if (loaded.details.seasons.none { season -> season.episodes.any { it.id == episodeId } }) return state
        return withUserState(
            loaded = loaded,
            progress = loaded.playbackProgressByEpisodeId + (episodeId to progress),
            episodeStates = loaded.episodeUserStates,
            seriesState = loaded.seriesUserState,
        ).also { state = it }
    }

    // The generation is captured before the suspending reads. After them, the current Loaded state
    // is reread and decorated, rather than the earlier snapshot, so a season or episode selection
    // made during the reads is kept. If `open` or `close` ran meanwhile, the results are dropped.
    suspend fun refreshUserState(): SeriesDetailsScreen? {
        val capturedGeneration = generation
        val loaded = state as? SeriesDetailsScreen.Loaded ?: return state
        val currentConnectionId = connectionId ?: return state
        val progress = readProgress(currentConnectionId, loaded.details)
        val seriesState = readSeriesState(SeriesUserStateKey(currentConnectionId, loaded.seriesId))
        val episodeStates = readEpisodeUserStates(currentConnectionId, loaded.details)
        val current = state as? SeriesDetailsScreen.Loaded
        if (capturedGeneration != generation || current == null) return state
        return withUserState(current, progress, episodeStates, seriesState).also { state = it }
    }

    // Bumping the generation invalidates in-flight loads and refreshes. The details cache is
    // deliberately kept.
    fun close() {
        generation += 1
        state = null
        connectionId = null
        lastRequest = null
    }

    fun clearCache() {
        detailsCache.clear()
    }

    fun currentScreen(): SeriesDetailsScreen? = state

    // A missing series state counts as not favorite, so the first toggle sets favorite to true.
    // The timestamp is clamped so it is never negative.
    suspend fun toggleFavorite(): SeriesDetailsScreen? {
        val loaded = state as? SeriesDetailsScreen.Loaded ?: return state
        val currentConnectionId = connectionId ?: return state
        val key = SeriesUserStateKey(currentConnectionId, loaded.seriesId)
        userStateRepository.setSeriesFavorite(key, favorite = loaded.seriesUserState?.favorite != true, updatedAtMillis = nowMillis().coerceAtLeast(0L))
        return refreshUserState()
    }

    // Marks every episode across all loaded seasons. The linked set drops duplicate ids and keeps
    // episode order.
    suspend fun setSeriesWatched(watched: Boolean): SeriesDetailsScreen? {
        val loaded = state as? SeriesDetailsScreen.Loaded ?: return state
        val currentConnectionId = connectionId ?: return state
        val episodeIds = loaded.details.seasons.flatMap { it.episodes }.mapTo(linkedSetOf()) { it.id }
        userStateRepository.setSeriesEpisodesWatched(currentConnectionId, loaded.seriesId, episodeIds, watched)
        return refreshUserState()
    }

    // An unknown season number writes nothing.
    suspend fun setSeasonWatched(seasonNumber: Int, watched: Boolean): SeriesDetailsScreen? {
        val loaded = state as? SeriesDetailsScreen.Loaded ?: return state
        val currentConnectionId = connectionId ?: return state
        val season = loaded.details.seasons.firstOrNull { it.seasonNumber == seasonNumber } ?: return state
        userStateRepository.setSeriesEpisodesWatched(
            currentConnectionId,
            loaded.seriesId,
            season.episodes.mapTo(linkedSetOf()) { it.id },
            watched,
        )
        return refreshUserState()
    }

    // The episode id is not checked against the loaded details before writing.
    suspend fun setEpisodeWatched(episodeId: SeriesEpisodeId, watched: Boolean): SeriesDetailsScreen? {
        val loaded = state as? SeriesDetailsScreen.Loaded ?: return state
        val currentConnectionId = connectionId ?: return state
        val key = SeriesEpisodeUserStateKey(currentConnectionId, episodeId)
        if (watched) userStateRepository.markEpisodeWatched(key, loaded.seriesId)
        else userStateRepository.markEpisodeUnwatched(key)
        return refreshUserState()
    }

    // Returns null when the source reports Unavailable or Failure, or when a Success carries a
    // different seriesId. Such a mismatched result is also not cached.
    private suspend fun loadDetails(
        profile: XtreamConnectionProfile,
        request: SeriesDetailsRequest,
        trace: CatalogLoadTrace?,
        forceRefresh: Boolean,
    ): SeriesDetails? {
        val cacheKey = profile.id to request.seriesId
        // `forceRefresh` skips the cache read, but a successful result still replaces the cached
        // entry.
        if (!forceRefresh) detailsCache[cacheKey]?.let {
            trace?.event("CACHE_HIT")
            return it
        }
        // The traced overload of the source is used when a trace exists. The untraced one is used
        // when `trace` is null, as in `detailsForAction`.
        return when (val result = trace?.let { source.details(profile, request.seriesId, request.title, it) }
            ?: source.details(profile, request.seriesId, request.title)) {
            is SeriesDetailsResult.Success -> result.details.takeIf { it.seriesId == request.seriesId }?.also {
                detailsCache[cacheKey] = it
            }
            SeriesDetailsResult.Unavailable,
            SeriesDetailsResult.Failure -> null
        }
    }

    // Builds the bare Loaded screen, then decorates it with progress and user-state aggregates
    // through `withUserState`.
    private fun loadedScreen(
        seriesId: SeriesId,
        title: String,
        details: SeriesDetails,
        selectedSeasonNumber: Int?,
        selectedEpisodeId: SeriesEpisodeId?,
        progress: Map<SeriesEpisodeId, SeriesEpisodePlaybackProgress>,
        seriesState: SeriesUserState?,
        episodeStates: Map<SeriesEpisodeId, SeriesEpisodeUserState>,
        posterUrl: String? = details.coverUrl,
        episodeLabel: String? = null,
    ): SeriesDetailsScreen.Loaded = SeriesDetailsScreen.Loaded(
        seriesId,
        title,
        details,
        selectedSeasonNumber,
        selectedEpisodeId,
        posterUrl = posterUrl,
        episodeLabel = episodeLabel,
    ).let { withUserState(it, progress, episodeStates, seriesState) }

    // Each episode's watched state is derived from its progress and its explicit user state.
    // Season and series states are aggregated from those per-episode results. With duplicate
    // episode ids or season numbers, `associate` keeps the last entry.
    private fun withUserState(
        loaded: SeriesDetailsScreen.Loaded,
        progress: Map<SeriesEpisodeId, SeriesEpisodePlaybackProgress>,
        episodeStates: Map<SeriesEpisodeId, SeriesEpisodeUserState>,
        seriesState: SeriesUserState?,
    ): SeriesDetailsScreen.Loaded {
        val allSeasons = loaded.details.seasons
        val watchedByEpisode = allSeasons
            .flatMap { it.episodes }
            .associate { episode -> episode.id to seriesEpisodeWatchedState(progress[episode.id], episodeStates[episode.id]) }
        val seasonStates = allSeasons.associate { season ->
            season.seasonNumber to aggregateSeasonWatchedState(
                episodeIds = season.episodes.mapTo(linkedSetOf()) { it.id },
                episodeStates = watchedByEpisode,
            )
        }
        return loaded.copy(
            playbackProgressByEpisodeId = progress,
            seriesUserState = seriesState,
            episodeUserStates = episodeStates,
            episodeWatchedStates = watchedByEpisode,
            seasonWatchedStates = seasonStates,
            seriesWatchedState = aggregateSeriesWatchedState(
                knownEpisodeIds = if (loaded.details.isTruncated) null else allSeasons.flatMapTo(linkedSetOf()) { it.episodes.map { episode -> episode.id } },
                episodeStates = watchedByEpisode,
            ),
        )
    }

    // Prefers season 1, then the first positive season, then the first season of any number. For
    // example, seasons [0, 2, 3] give 2 and [0] gives 0. An empty list gives null.
    private fun initialSeason(seasons: List<SeriesSeason>): SeriesSeason? =
        seasons.firstOrNull { it.seasonNumber == 1 } ?: seasons.firstOrNull { it.seasonNumber > 0 } ?: seasons.firstOrNull()

    // Always commits the failure to `state`, whether or not the load is current, so callers check
    // the generation before calling this.
    private fun fail(
        request: SeriesDetailsRequest,
        trace: CatalogLoadTrace? = null,
        stage: String? = null,
    ): SeriesDetailsScreen.Failure {
        val failure = SeriesDetailsScreen.Failure(
            request.seriesId,
            request.title,
            "Couldn’t load series details. Try again.",
            posterUrl = request.posterUrl,
            episodeLabel = request.episodeLabel,
        )
        state = failure
        // The stage can be null when no stage is given. Nothing is logged without a trace.
        if (trace != null) trace.event("LOAD_FAILURE", "stage" to stage, "totalMs" to trace.totalElapsedMillis())
        return failure
    }

    // Lists all progress for the connection and keeps only episodes present in these details. With
    // duplicate keys, `toMap` keeps the last entry.
    private suspend fun readProgress(
        connectionId: ConnectionId,
        details: SeriesDetails,
    ): Map<SeriesEpisodeId, SeriesEpisodePlaybackProgress> {
        val episodeIds = details.seasons.flatMap { it.episodes }.mapTo(hashSetOf()) { it.id }
        return progressRepository.listEpisodesForConnection(connectionId)
            .mapNotNull { progress -> progress.takeIf { it.key.episodeId in episodeIds }?.let { progress.key.episodeId to it } }
            .toMap()
    }

    private suspend fun readSeriesState(key: SeriesUserStateKey): SeriesUserState? =
        userStateRepository.getSeriesState(key)

    // Uses the same connection-wide listing and the same filtering as `readProgress`, applied to
    // explicit episode user states.
    private suspend fun readEpisodeUserStates(
        connectionId: ConnectionId,
        details: SeriesDetails,
    ): Map<SeriesEpisodeId, SeriesEpisodeUserState> {
        val episodeIds = details.seasons.flatMap { it.episodes }.mapTo(hashSetOf()) { it.id }
        return userStateRepository.listEpisodeUserStates(connectionId)
            .mapNotNull { state -> state.takeIf { it.key.episodeId in episodeIds }?.let { it.key.episodeId to it } }
            .toMap()
    }
}
