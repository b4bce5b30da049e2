/*
 * Loads and holds the detail screen for one VOD movie, joining the fetched details with the stored
 * playback progress and per-movie user state. Each load bumps a generation counter, and every
 * suspend path notes the generation before awaiting. If a later load or close has moved the
 * counter on, that path drops its own result and returns the newer state. The connection and last
 * request are kept so retry can reload without the cache. Fetched details are cached per
 * connection and movie. The progress and user-state methods change nothing unless the current
 * screen is Loaded.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.CatalogLoadLogger
import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.NoOpCatalogLoadLogger
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsResult
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsSource
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import com.melsazo.app.shared.preferences.vod.NoOpVodMovieUserStateRepository
import com.melsazo.app.shared.preferences.vod.NoOpVodPlaybackProgressRepository
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateKey
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateRepository
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressKey
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressRepository
import java.util.concurrent.CancellationException

/**
 * The two clock lambdas default to returning 0L, so trace timings and favorite timestamps are zero
 * unless real clocks are passed in.
 */
class VodMovieDetailsPresenter(
    private val repository: ConnectionRepository,
    private val source: VodMovieDetailsSource,
    private val progressRepository: VodPlaybackProgressRepository = NoOpVodPlaybackProgressRepository,
    private val movieStateRepository: VodMovieUserStateRepository = NoOpVodMovieUserStateRepository,
    private val loadLogger: CatalogLoadLogger = NoOpCatalogLoadLogger,
    private val elapsedRealtimeMillis: () -> Long = { 0L },
    private val nowMillis: () -> Long = { 0L },
) {
    // Bumped on every load and on close; a load whose generation no longer matches discards its result.
    private var generation = 0
    // Connection and request of the most recent load; retry reuses them and close clears them.
    private var connectionId: ConnectionId? = null
    private var lastRequest: VodMovieDetailsRequest? = null
    // Null before the first load and after close; otherwise Loading, Loaded or Failure.
    private var state: VodMovieDetailsScreen? = null
    // Keyed by connection and movie so the same movie id on two connections is cached separately;
    // close leaves entries in place, and they are removed only by clearCache.
    private val detailsCache = mutableMapOf<Pair<ConnectionId, VodMovieId>, VodMovieDetails>()

    suspend fun open(
        connectionId: ConnectionId,
        movie: VodMovie,
        forceRefresh: Boolean = false,
    ): VodMovieDetailsScreen? =
        open(connectionId, VodMovieDetailsRequest.from(movie), forceRefresh)

    suspend fun open(
        connectionId: ConnectionId,
        request: VodMovieDetailsRequest,
        forceRefresh: Boolean = false,
    ): VodMovieDetailsScreen? {
        return load(connectionId, request, forceRefresh)
    }

    suspend fun retry(): VodMovieDetailsScreen? {
        // Before any open, or after close, there is nothing to retry, so the current state comes
        // back unchanged.
        val currentId = connectionId ?: return state
        val request = lastRequest ?: return state
        return load(currentId, request, forceRefresh = true)
    }

    private suspend fun load(
        connectionId: ConnectionId,
        request: VodMovieDetailsRequest,
        forceRefresh: Boolean,
    ): VodMovieDetailsScreen? {
        // Pre-increment, so the first load gets generation 1, which also serves as the trace's
        // request id.
        val requestGeneration = ++generation
        val loadTrace = CatalogLoadTrace(
            section = "MovieDetails",
            requestId = requestGeneration.toLong(),
            logger = loadLogger,
            elapsedRealtimeMillis = elapsedRealtimeMillis,
        )
        loadTrace.event("DETAIL_LOAD_START", "forceRefresh" to forceRefresh)
        this.connectionId = connectionId
        lastRequest = request
        // Set before any await so currentScreen can show the request's title and poster while
        // details are fetched.
        state = VodMovieDetailsScreen.Loading(
            movieId = request.movieId,
            title = request.title,
            posterUrl = request.posterUrl,
        )

        try {
            val profile = repository.findById(connectionId)
            // A newer load or close during findById makes this load stale; it returns that newer
            // state without overwriting it.
            if (requestGeneration != generation) return state
            val xtreamProfile = profile as? XtreamConnectionProfile
            // A missing profile or a non-Xtream profile fails with stage PROFILE.
            if (xtreamProfile == null) return fail(request, loadTrace, "PROFILE")

            val cacheKey = connectionId to request.movieId
            // forceRefresh only skips reading the cache; a successful fresh result is still
            // written back below.
            val cached = if (forceRefresh) null else detailsCache[cacheKey]
            val result = if (cached != null) {
                VodMovieDetailsResult.Success(cached)
            } else {
                source.details(xtreamProfile, request.movieId, request.title, loadTrace)
            }
            if (cached != null) loadTrace.event("CACHE_HIT")
            if (result !is VodMovieDetailsResult.Success) {
                // A failure from a stale load must not replace the newer load's state, so only the
                // current generation records it.
                return if (requestGeneration == generation) fail(request, loadTrace, "DETAIL") else state
            }
            // Also drops a response for a different movie id, so mismatched details are neither
            // cached nor shown.
            if (requestGeneration != generation || result.details.movieId != request.movieId) return state
            detailsCache[cacheKey] = result.details
            val progress = readProgress(VodPlaybackProgressKey(connectionId, request.movieId))
            val movieUserState = readMovieState(VodMovieUserStateKey(connectionId, request.movieId))
            // Checked again because the two repository reads can suspend while another load or
            // close runs.
            if (requestGeneration != generation) return state

            val loaded = VodMovieDetailsScreen.Loaded(
                movieId = request.movieId,
                title = result.details.title,
                details = result.details,
                playbackProgress = progress,
                movieUserState = movieUserState,
                posterUrl = result.details.posterUrl ?: request.posterUrl,
            )
            state = loaded
            loadTrace.event("COMMIT")
            loadTrace.event("LOAD_SUCCESS", "totalMs" to loadTrace.totalElapsedMillis())
            return loaded
        } catch (cause: CancellationException) {
            loadTrace.event("LOAD_CANCELLED", "stage" to "PRESENTER")
            if (requestGeneration == generation) {
                fail(request, loadTrace, "CANCELLED")
            }
            throw cause
        } catch (throwable: Exception) {
            loadTrace.event(
                "LOAD_FAILURE",
                "stage" to "PRESENTER",
                "exception" to (throwable::class.simpleName ?: "Exception"),
            )
            // Any other exception becomes a PRESENTER failure, but only for the current
            // generation.
            return if (requestGeneration == generation) fail(request, loadTrace, "PRESENTER") else state
        }
    }

    fun close() {
        // Bumping the counter makes every in-flight load and user action discard its result when
        // it resumes.
        generation += 1
        state = null
        connectionId = null
        lastRequest = null
    }

    fun clearCache() {
        detailsCache.clear()
    }

    suspend fun refreshProgress(): VodMovieDetailsScreen? {
        val loaded = state as? VodMovieDetailsScreen.Loaded ?: return state
        val currentConnectionId = connectionId ?: return state
        // Snapshot taken before the suspending read; if a load or close happens meanwhile, the old
        // progress is not applied to the new screen.
        val requestGeneration = generation
        val progress = readProgress(VodPlaybackProgressKey(currentConnectionId, loaded.movieId))
        if (requestGeneration != generation) return state
        state = loaded.copy(playbackProgress = progress)
        return state
    }

    fun applyProgress(progress: VodPlaybackProgress?): VodMovieDetailsScreen? {
        val loaded = state as? VodMovieDetailsScreen.Loaded ?: return state
        // Null clears the progress with no key check; a non-null value must match both the shown
        // movie and the current connection, or it is ignored.
        if (progress != null) {
            if (progress.key.movieId != loaded.movieId) return state
            val currentConnectionId = connectionId ?: return state
            if (progress.key.connectionId != currentConnectionId) return state
        }
        state = loaded.copy(playbackProgress = progress)
        return state
    }

    fun applyMovieUserState(value: VodMovieUserState, progressCleared: Boolean = false): VodMovieDetailsScreen? {
        val loaded = state as? VodMovieDetailsScreen.Loaded ?: return state
        if (value.key.movieId != loaded.movieId) return state
        val currentConnectionId = connectionId ?: return state
        if (value.key.connectionId != currentConnectionId) return state
        state = loaded.copy(
            playbackProgress = if (progressCleared) null else loaded.playbackProgress,
            movieUserState = value.takeIf { it.favorite || it.explicitlyWatched },
        )
        return state
    }

    fun currentScreen(): VodMovieDetailsScreen? = state

    suspend fun toggleFavorite(): VodMovieDetailsScreen? {
        val loaded = state as? VodMovieDetailsScreen.Loaded ?: return state
        val currentConnectionId = connectionId ?: return state
        val key = VodMovieUserStateKey(currentConnectionId, loaded.movieId)
        val requestGeneration = generation
        // A missing state counts as not favorite, so the first toggle sets favorite to true; the
        // timestamp is clamped so a negative clock reading becomes 0.
        val next = movieStateRepository.setFavorite(key, loaded.movieUserState?.favorite != true, nowMillis().coerceAtLeast(0L))
        if (requestGeneration != generation) return state
        state = loaded.copy(movieUserState = next)
        return state
    }

    suspend fun setWatched(watched: Boolean): VodMovieDetailsScreen? {
        val loaded = state as? VodMovieDetailsScreen.Loaded ?: return state
        val currentConnectionId = connectionId ?: return state
        val key = VodMovieUserStateKey(currentConnectionId, loaded.movieId)
        val requestGeneration = generation
        val next = if (watched) movieStateRepository.markWatched(key) else movieStateRepository.markUnwatched(key)
        if (requestGeneration != generation) return state
        // Marking watched or unwatched clears the shown playback progress in both cases.
        state = loaded.copy(
            playbackProgress = null,
            movieUserState = next.takeIf { it.favorite || it.explicitlyWatched },
        )
        return state
    }

    private fun fail(
        request: VodMovieDetailsRequest,
        trace: CatalogLoadTrace? = null,
        stage: String? = null,
    ): VodMovieDetailsScreen {
        val failure = VodMovieDetailsScreen.Failure(
            movieId = request.movieId,
            title = request.title,
            message = "Couldn’t load movie details. Try again.",
            posterUrl = request.posterUrl,
        )
        state = failure
        // With no trace, no event is logged; otherwise the stage and total elapsed time since the
        // trace began are recorded.
        trace?.event("LOAD_FAILURE", "stage" to stage, "totalMs" to trace.totalElapsedMillis())
        return failure
    }

    private suspend fun readProgress(key: VodPlaybackProgressKey): VodPlaybackProgress? =
        progressRepository.get(key)

    private suspend fun readMovieState(key: VodMovieUserStateKey): VodMovieUserState? =
        movieStateRepository.getMovieState(key)
}
