/*
 * Drives the movies screen for one connection at a time: it loads the profile, the provider's
 * categories, the movie catalog and the stored playback progress and per-movie user state, then
 * derives favourite, continue-watching and watched index lists and publishes a MoviesScreen value.
 * Every load, re-projection and cancel increments an integer generation, and each await is
 * followed by a generation check, so a superseded load never writes state. publish either computes
 * the screen inline or hands captured values to CatalogProjection, whose commit callback writes
 * the result back into the presenter. When a ParentalCatalogAccess is supplied, the catalog is
 * filtered under an authorization request that must still be current when the load commits and on
 * every publish.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.CatalogLoadLogger
import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.NoOpCatalogLoadLogger
import com.melsazo.app.shared.catalog.vod.VodCatalog
import com.melsazo.app.shared.catalog.vod.VodCatalogSource
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodLoadResult
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryPreferencesRepository
import com.melsazo.app.shared.preferences.category.CategoryScope
import com.melsazo.app.shared.preferences.category.hiddenProviderIds
import com.melsazo.app.shared.preferences.category.projectProviderCategories
import com.melsazo.app.shared.preferences.category.readForCatalog
import com.melsazo.app.shared.preferences.category.visibleIndexes
import com.melsazo.app.shared.preferences.vod.NoOpVodMovieUserStateRepository
import com.melsazo.app.shared.preferences.vod.NoOpVodPlaybackProgressRepository
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateKey
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateRepository
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressPolicy
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressRepository
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.preferences.vod.vodMovieWatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogProjection
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.catalog.sortCatalogItems
import java.util.concurrent.CancellationException

/**
 * The two clocks default to returning 0, and the progress and user-state repositories default to
 * the NoOp objects, so a presenter built with only a connection repository and a catalog source
 * can still load.
 */
class MoviesPresenter(
    private val repository: ConnectionRepository,
    private val source: VodCatalogSource,
    private val progressRepository: VodPlaybackProgressRepository = NoOpVodPlaybackProgressRepository,
    private val movieStateRepository: VodMovieUserStateRepository = NoOpVodMovieUserStateRepository,
    private val nowMillis: () -> Long = { 0L },
    private val loadLogger: CatalogLoadLogger = NoOpCatalogLoadLogger,
    private val elapsedRealtimeMillis: () -> Long = { 0L },
    private val categoryPreferences: CategoryPreferencesRepository? = null,
    private val parental: ParentalCatalogAccess? = null,
) {
    // When bound, publish submits work here instead of computing inline; load, cancel and
    // refreshParentalProjection clear it before changing anything else.
    val projection = CatalogProjection<MoviesScreen.Loaded>()

    // Connection being shown. refresh reloads it, and loadedMovies and originalCategories answer
    // only for this id.
    private var activeConnectionId: ConnectionId? = null
    // Lazy catalog positions of movies whose category is not hidden, used for the All category;
    // null before a catalog commits and after a reset, in which case calculate falls back to
    // moviesFor(null, query).
    private var allVisibleIndexes: Lazy<IntArray?>? = null
    // Truncation flag from the category load, ORed with the catalog's own isTruncated into
    // resultsLimited.
    private var categoriesLimited = false
    // Invalidation token: any step that awaits captures it first and compares it afterwards, and
    // publish and isCurrent compare it again before anything becomes visible.
    private var generation = 0
    // Parental request under which masterCatalog was projected; publish and isCurrent require it
    // to still be current.
    private var masterAuthorization: ParentalCatalogAccess.Request? = null
    // Catalog after parental filtering. Identity (===) with this field is what lets a publish or
    // projection result through.
    private var masterCatalog: VodCatalog? = null
    // Unfiltered catalog as the source returned it, kept so refreshParentalProjection can filter
    // again without refetching.
    private var originalMaster: VodCatalog? = null
    private var profile: ConnectionProfile? = null
    // Categories currently displayed, virtual ones included; selectCategory accepts only ids
    // listed here.
    private var categories: List<VodCategory> = emptyList()
    // Provider categories with the presenter's virtual ids removed, before user preferences are
    // applied.
    private var providerCategories: List<VodCategory> = emptyList()
    private var categoryCustomization = CategoryPreferences()
    // providerCategories after the user's preferences are projected onto them, with aliases
    // applied through the copy lambda.
    private var effectiveProviderCategories: List<VodCategory> = emptyList()
    // Raw category id strings the preferences hide; movies in these categories are left out of
    // All, Continue Watching and Watched.
    private var hiddenCategoryIds = emptySet<String>()
    private var playbackProgress = emptyMap<VodMovieId, VodPlaybackProgress>()
    private var movieUserStates = emptyMap<VodMovieId, VodMovieUserState>()
    // Derived from playbackProgress and movieUserStates by rebuildWatchedStates, so it must be
    // rebuilt whenever either map changes.
    private var movieWatchedStates = emptyMap<VodMovieId, WatchedState>()
    // Positions into masterCatalog.movies, valid only for the catalog they were built against;
    // every reset therefore empties all three index arrays.
    private var favoriteIndexes = IntArray(0)
    private var continueWatchingIndexes = IntArray(0)
    private var watchedIndexes = IntArray(0)
    // Selection carried across republishes; commit overwrites it with the resolved category, so it
    // falls back to All once the chosen category is no longer displayed.
    private var pendingCategoryId = allMoviesCategory.id
    private var searchQuery = ""
    private var categorySearchQuery = ""
    private var sortMode = CatalogSortMode.RecentlyAdded
    private var state: MoviesScreen = MoviesScreen.Loading(null)

    // A fresh open resets the category and both search queries.
    suspend fun open(id: ConnectionId): MoviesScreen {
        return load(id, preserveSelection = false)
    }

    // With no active connection (never opened, or after cancel) nothing is loaded and the current
    // state comes back as is.
    suspend fun refresh(): MoviesScreen {
        val activeId = activeConnectionId ?: return state
        return load(activeId, preserveSelection = true)
    }

    suspend fun retry(): MoviesScreen = refresh()

    // Every field is reset before the first suspension, so an older load that resumes fails its
    // generation check and never sees or overwrites the new state. Example: open(A) sets
    // generation 1 and suspends in findById; open(B) sets 2; when A's lookup returns, 1 != 2 and A
    // returns B's state untouched.
    private suspend fun load(id: ConnectionId, preserveSelection: Boolean): MoviesScreen {
        // An older generation never paints or updates shared state. Invalidate before
        // any await so a stale authorization request cannot be reused.
        projection.clear()
        masterAuthorization = null
        val operation = generation + 1
        generation = operation
        activeConnectionId = id
        state = MoviesScreen.Loading(null)
        categoryCustomization = CategoryPreferences()
        effectiveProviderCategories = emptyList()
        hiddenCategoryIds = emptySet()
        allVisibleIndexes = null
        val trace = CatalogLoadTrace("Movies", operation.toLong(), loadLogger, elapsedRealtimeMillis)
        trace.event("LOAD_START", "refresh" to preserveSelection)
        // The selection is captured before the reset below so that a refresh can restore it.
        val category = pendingCategoryId
        val query = searchQuery
        val categoryQuery = categorySearchQuery
        categories = emptyList()
        providerCategories = emptyList()
        categoriesLimited = false
        masterCatalog = null
        originalMaster = null
        playbackProgress = emptyMap()
        movieUserStates = emptyMap()
        movieWatchedStates = emptyMap()
        favoriteIndexes = IntArray(0)
        continueWatchingIndexes = IntArray(0)
        watchedIndexes = IntArray(0)
        if (preserveSelection) {
            pendingCategoryId = category
            searchQuery = query
            categorySearchQuery = categoryQuery
        } else {
            pendingCategoryId = allMoviesCategory.id
            searchQuery = ""
            categorySearchQuery = ""
        }
        try {
            val current = repository.findById(id)
            // The generation is rechecked after each await; a superseded load returns whatever the
            // newer load has set.
            if (operation != generation) return state
            profile = current
            // A missing profile becomes a Failure, while a profile that is not Xtream becomes
            // Empty with an explanatory message.
            if (current == null) return fail(null, trace, "PROFILE")
            if (current !is XtreamConnectionProfile) {
                return MoviesScreen.Empty(current.displayName.value, "Movies are not available for this connection.").also { state = it }
            }
            state = MoviesScreen.Loading(current.displayName.value)
            val loaded = source.categories(current, trace)
            if (operation != generation) return state
            when (loaded) {
                VodLoadResult.Unavailable -> return MoviesScreen.Empty(current.displayName.value, "Movies are not available for this connection.").also { state = it }
                VodLoadResult.Failure -> return fail(current.displayName.value, trace, "CATEGORIES")
                is VodLoadResult.Success -> Unit
            }
            // Virtual categories are owned by the presenter, never by the provider.
            providerCategories = loaded.catalog.categories.filter {
                it.id != allMoviesCategory.id &&
                    it.id != favoriteMoviesCategory.id &&
                    it.id != continueWatchingCategory.id &&
                    it.id != watchedMoviesCategory.id
            }
            // Called directly on the nullable repository, so readForCatalog is an extension on the
            // nullable type and decides what a missing repository yields.
            val preferences = categoryPreferences.readForCatalog(CategoryScope(id, CategoryCatalog.Movies))
            if (operation != generation) return state
            updateCategoryProjection(preferences)
            // Favourite, continue-watching and watched counts are passed as zero because no movie
            // state is loaded yet; publish later recomputes the list with real counts.
            categories = visibleMovieCategories(effectiveProviderCategories, 0, 0, 0)
            categoriesLimited = loaded.catalog.isTruncated
            return loadMovies(current, operation, trace)
        } catch (cancelled: CancellationException) {
            trace.event("LOAD_CANCELLED", "stage" to "PRESENTER")
            if (operation == generation) fail(profile?.displayName?.value, trace, "CANCELLED")
            throw cancelled
        } catch (exception: Exception) {
            trace.event("LOAD_FAILURE", "stage" to "PRESENTER", "exception" to (exception::class.simpleName ?: "Exception"))
            return if (operation == generation) fail(profile?.displayName?.value, trace, "PRESENTER") else state
        }
    }

    // Ids not currently displayed are ignored, and selecting clears both searches. Before the
    // catalog arrives it shows a Loaded screen with the new selection, no movies and loadingMovies
    // set; the pending id is applied when loadMovies publishes.
    suspend fun selectCategory(id: VodCategoryId): MoviesScreen {
        if (categories.none { it.id == id }) return state
        pendingCategoryId = id
        searchQuery = ""
        categorySearchQuery = ""
        val master = masterCatalog ?: run {
            val current = profile ?: return state
            return MoviesScreen.Loaded(
                connectionId = current.id, connectionName = current.displayName.value,
                categories = categories, selectedCategoryId = id, movies = emptyList(),
                loadingMovies = true,
                resultsLimited = categoriesLimited,
                sortMode = sortMode,
            ).also { state = it }
        }
        return publish(generation, id, master)
    }

    // While no catalog is committed the state is returned unchanged, but the stored query is still
    // used by the next publish.
    fun searchMovies(query: String): MoviesScreen {
        searchQuery = query
        return publish(generation, pendingCategoryId, masterCatalog ?: return state)
    }

    // Only copies the query onto the Loaded state without republishing; commit reapplies the
    // stored value, so a projection that finishes later keeps the newest category query.
    fun searchCategories(query: String): MoviesScreen {
        categorySearchQuery = query
        val current = state as? MoviesScreen.Loaded ?: return state
        return current.copy(categorySearchQuery = query).also { state = it }
    }

    fun sort(mode: CatalogSortMode): MoviesScreen {
        if (sortMode == mode) return state
        sortMode = mode
        return masterCatalog?.let { publish(generation, pendingCategoryId, it) } ?: state
    }

    // Progress for another connection, or progress the policy normalizes to null, is ignored.
    // Watched states are rebuilt first because rebuildWatchedIndexes reads them.
    fun applyPlaybackProgress(value: VodPlaybackProgress): MoviesScreen {
        val current = profile ?: return state
        if (value.key.connectionId != current.id) return state
        val normalized = VodPlaybackProgressPolicy.normalize(value) ?: return state
        playbackProgress = playbackProgress + (normalized.key.movieId to normalized)
        rebuildWatchedStates()
        rebuildContinueWatchingIndexes()
        rebuildWatchedIndexes()
        return masterCatalog?.let { publish(generation, pendingCategoryId, it) } ?: state
    }

    // Flips the favourite flag relative to the cached state, so a movie with no cached entry
    // becomes a favourite. A negative clock reading is clamped to 0 before it is stored.
    suspend fun toggleFavorite(movieId: VodMovieId): VodMovieUserState? {
        val connection = profile ?: return null
        val key = VodMovieUserStateKey(connection.id, movieId)
        val next = movieUserStates[movieId]?.favorite != true
        val state = movieStateRepository.setFavorite(key, next, nowMillis().coerceAtLeast(0))
        applyMovieUserState(state)
        return state
    }

    suspend fun setWatched(movieId: VodMovieId, watched: Boolean): VodMovieUserState? {
        val connection = profile ?: return null
        val key = VodMovieUserStateKey(connection.id, movieId)
        val state = if (watched) {
            movieStateRepository.markWatched(key)
        } else {
            movieStateRepository.markUnwatched(key)
        }
        // Drop resume evidence so the movie leaves Continue Watching immediately.
        playbackProgress = playbackProgress - movieId
        applyMovieUserState(state)
        return state
    }

    fun movieUserState(movieId: VodMovieId): VodMovieUserState? = movieUserStates[movieId]

    // Re-reads stored progress and replaces the in-memory map wholesale; the result is dropped if
    // a load, cancel or connection change happened during the read.
    suspend fun refreshContinueWatching(): MoviesScreen {
        val connection = profile ?: return state
        val master = masterCatalog ?: return state
        val operation = generation
        val progress = readProgress(connection.id)
        if (operation != generation || profile?.id != connection.id) return state
        playbackProgress = progress.associateBy { it.key.movieId }
        rebuildWatchedStates()
        rebuildContinueWatchingIndexes()
        rebuildWatchedIndexes()
        return publish(operation, pendingCategoryId, master)
    }

    // sortMode is left as it is, unlike the rest of the selection.
    fun cancel() {
        // Advancing the generation makes any pending load or projection result stale.
        projection.clear()
        masterAuthorization = null
        generation += 1
        effectiveProviderCategories = emptyList()
        allVisibleIndexes = null
        activeConnectionId = null
        profile = null
        categories = emptyList()
        providerCategories = emptyList()
        categoriesLimited = false
        masterCatalog = null
        originalMaster = null
        playbackProgress = emptyMap()
        movieUserStates = emptyMap()
        movieWatchedStates = emptyMap()
        favoriteIndexes = IntArray(0)
        continueWatchingIndexes = IntArray(0)
        watchedIndexes = IntArray(0)
        pendingCategoryId = allMoviesCategory.id
        searchQuery = ""
        categorySearchQuery = ""
        state = MoviesScreen.Loading(null)
    }

    // Without parental control every screen may be shown; with it, a screen that carries no
    // authorization is refused.
    fun canPresent(screen: MoviesScreen.Loaded): Boolean {
        val access = parental ?: return true
        val request = screen.authorization ?: return false
        // Reject an authorization issued for another connection.
        return request.session.connectionId == screen.connectionId && access.current(request)
    }

    fun currentScreen(): MoviesScreen = state

    // Answers only for the active connection, and returns the parental-filtered catalog, not the
    // raw one.
    fun loadedMovies(connectionId: ConnectionId): List<VodMovie>? =
        masterCatalog?.takeIf { activeConnectionId == connectionId }?.movies

    // Re-projects the retained raw catalog under a fresh parental authorization
    // without fetching it again.
    suspend fun refreshParentalProjection(): MoviesScreen {
        val current = profile as? XtreamConnectionProfile ?: return state
        val raw = originalMaster ?: return state
        projection.clear()
        masterCatalog = null
        masterAuthorization = null
        // The pre-increment gives this re-projection its own generation, which invalidates any
        // load still in flight; passing raw as the cached catalog skips the source fetch.
        return loadMovies(current, ++generation, CatalogLoadTrace("MoviesPresenter", generation.toLong()), raw)
    }

    // Before awaiting it shows a Loaded screen with loadingMovies set, keeping the pending
    // category only if it is among the current categories.
    private suspend fun loadMovies(current: XtreamConnectionProfile, operation: Int, trace: CatalogLoadTrace, cached: VodCatalog? = null): MoviesScreen {
        state = MoviesScreen.Loaded(
            connectionId = current.id, connectionName = current.displayName.value, categories = categories,
            selectedCategoryId = if (categories.any { it.id == pendingCategoryId }) pendingCategoryId else allMoviesCategory.id,
            movies = emptyList(), loadingMovies = true,
            resultsLimited = categoriesLimited,
            sortMode = sortMode,
        )
        return try {
            // Authorization begins before the catalog fetch, so it must still be current after all
            // later awaits, which is checked just before commit.
            val authorization = parental?.begin(CategoryCatalog.Movies)
            val result = cached?.let { VodLoadResult.Success(it) } ?: source.movies(current, null, trace)
            // A non-success result fails only while this load is still current.
            if (result !is VodLoadResult.Success) return if (operation == generation) fail(current.displayName.value, trace, "CATALOG") else state
            if (operation != generation) return state
            originalMaster = result.catalog
            // With parental control the displayed catalog is the parental projection, while
            // originalMaster keeps the raw one.
            val projected = if (authorization == null) result.catalog else parental!!.movies(current.id, result.catalog, authorization)
            val progress = readProgress(current.id)
            val states = readMovieStates(current.id)
            if (operation != generation) return state
            // State reads are asynchronous. Invalidating between them and catalog
            // commit prevents a lock edit/revocation from making stale state visible.
            if (authorization != null && !parental!!.current(authorization)) {
                return fail(current.displayName.value, trace, "AUTHORIZATION")
            }
            // Fields below are assigned only after every await has passed the generation and
            // authorization checks, so they change together; masterCatalog must be set before the
            // rebuilds because indexesFor and rebuildWatchedIndexes read it.
            val buildStarted = trace.now(); trace.event("INDEX_BUILD_START")
            masterAuthorization = authorization
            masterCatalog = projected
            allVisibleIndexes = visibilityIndexes(projected.movies)
            playbackProgress = progress.associateBy { it.key.movieId }
            movieUserStates = states.associateBy { it.key.movieId }
            trace.event("VIRTUAL_CATEGORIES_START")
            rebuildWatchedStates()
            rebuildFavoriteIndexes()
            rebuildContinueWatchingIndexes()
            rebuildWatchedIndexes()
            trace.event("INDEX_BUILD_END", "categories" to projected.categoryIndexes.size, "elapsedMs" to trace.elapsedSince(buildStarted))
            trace.event("VIRTUAL_CATEGORIES_END", "elapsedMs" to trace.elapsedSince(buildStarted))
            // publish accepts this call because masterCatalog is now projected and
            // masterAuthorization is the request just checked.
            publish(operation, pendingCategoryId, projected).also { trace.event("COMMIT", "count" to projected.movies.size); trace.event("LOAD_SUCCESS", "totalMs" to trace.totalElapsedMillis()) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            trace.event("LOAD_FAILURE", "stage" to "CATALOG_COMMIT", "exception" to (exception::class.simpleName ?: "Exception"))
            if (operation == generation) fail(current.displayName.value, trace, "CATALOG_COMMIT") else state
        }
    }

    // Provider categories without the user's category preferences applied,
    // together with the virtual categories of the loaded catalog.
    fun originalCategories(connectionId: ConnectionId): List<VodCategory>? =
        masterCatalog?.takeIf { activeConnectionId == connectionId }?.let {
            visibleMovieCategories(
                providerCategories, favoriteIndexes.size, continueWatchingIndexes.size, watchedIndexes.size,
            )
        }

    // When this connection is not loaded, categories are fetched directly and returned as the
    // source lists them, with zero virtual counts.
    suspend fun loadOriginalCategories(connectionId: ConnectionId): List<VodCategory>? =
        originalCategories(connectionId) ?: run {
            val current = repository.findById(connectionId) as? XtreamConnectionProfile ?: return null
            val loaded = source.categories(current) as? VodLoadResult.Success ?: return null
            visibleMovieCategories(loaded.catalog.categories, 0, 0, 0)
        }

    // Ignored unless a Loaded screen for this connection is showing and the preferences differ
    // from those already applied.
    fun applyCategoryPreferences(
        connectionId: ConnectionId,
        preferences: CategoryPreferences,
    ): MoviesScreen {
        val current = state as? MoviesScreen.Loaded ?: return state
        val master = masterCatalog?.takeIf { activeConnectionId == connectionId } ?: return state
        if (preferences == categoryCustomization) return state

        // While a projection worker is bound, a change of hidden categories clears the
        // visible movies until the worker republishes.
        val pending = updateCategoryProjection(preferences)
        // On the projection path the movies are cleared only when the hidden set changed; a screen
        // already pending still gets a republish.
        if (projection.isBound && (pending || current.projectionPending)) {
            val transition = if (pending) current.copy(movies = emptyList(), projectionPending = true) else current
            state = transition
            return publish(generation, pendingCategoryId, master)
        }

        // Counts here use the current index arrays filtered by the new hidden set, matching what
        // calculate would display.
        categories = projectedCategories(master)
        val selected = current.selectedCategoryId
        // All, Continue Watching and Watched follow the hidden set; a provider category
        // only needs a republish once it is no longer listed.
        val reselect = selected == allMoviesCategory.id ||
            selected == continueWatchingCategory.id ||
            selected == watchedMoviesCategory.id ||
            categories.none { it.id == current.selectedCategoryId }
        // Without a hidden-set change, or for a provider category still listed, only the category
        // list is replaced and the movie list stays.
        if (pending && reselect) return publish(generation, pendingCategoryId, master)
        return current.copy(categories = categories).also { state = it }
    }

    // Reprojects provider categories every time, but returns true only when the hidden set
    // changed, and rebuilds the lazy All index in that case.
    private fun updateCategoryProjection(preferences: CategoryPreferences): Boolean {
        categoryCustomization = preferences
        effectiveProviderCategories = preferences.projectProviderCategories(
            providerCategories,
            { it.id.value },
            { it.name },
            { category, alias -> category.copy(name = alias) },
        )
        val hidden = preferences.hiddenProviderIds(
            allMoviesCategory.id.value,
            favoriteMoviesCategory.id.value,
            continueWatchingCategory.id.value,
            watchedMoviesCategory.id.value,
        )
        if (hidden == hiddenCategoryIds) return false
        hiddenCategoryIds = hidden
        allVisibleIndexes = masterCatalog?.movies?.let(::visibilityIndexes)
        return true
    }

    // The hidden set is captured when the lazy value is created, so a later evaluation reflects
    // that set; updateCategoryProjection replaces the lazy whenever the set changes.
    private fun visibilityIndexes(items: List<VodMovie>): Lazy<IntArray?> {
        val hidden = hiddenCategoryIds
        return lazy {
            visibleIndexes(items, hidden) { it.categoryId.value }
        }
    }

    // Favourites are counted unfiltered while Continue Watching and Watched count only movies in
    // visible categories, as calculate does.
    private fun projectedCategories(catalog: VodCatalog): List<VodCategory> = visibleMovieCategories(
        effectiveProviderCategories,
        favoriteIndexes.size,
        visibleIndexes(continueWatchingIndexes, catalog.movies, hiddenCategoryIds) { it.categoryId.value }.size,
        visibleIndexes(watchedIndexes, catalog.movies, hiddenCategoryIds) { it.categoryId.value }.size,
    )

    private fun publish(operation: Int, selectedCategoryId: VodCategoryId, catalog: VodCatalog): MoviesScreen {
        // Only the current generation, catalog and authorization may publish.
        if (operation != generation || masterCatalog !== catalog) return state
        // publish also refuses without a profile or a current authorization, so nothing appears
        // after cancel or a revoked lock.
        val current = profile ?: return state
        val authorization = masterAuthorization
        if (!authorized(authorization, current)) return state
        val query = searchQuery
        val scopedCategoryQuery = categorySearchQuery
        val mode = sortMode
        val providers = effectiveProviderCategories
        val hidden = hiddenCategoryIds
        val allIndexes = allVisibleIndexes
        val favorites = favoriteIndexes
        val continueWatching = continueWatchingIndexes
        val watched = watchedIndexes
        val states = movieUserStates
        val watchStates = movieWatchedStates
        // Local copy shadows the field: results count as limited if either the category list or
        // this catalog was truncated.
        val categoriesLimited = categoriesLimited || catalog.isTruncated
        // Unbound: compute and commit synchronously, passing a poll that does nothing.
        if (!projection.isBound) {
            return commit(
                calculate(continueWatching, catalog, hidden, watched, providers, favorites, selectedCategoryId, allIndexes, query, mode, current, scopedCategoryQuery, categoriesLimited, states, watchStates, authorization) {},
            )
        }

        // The worker only sees the values captured above, never the presenter fields.
        projection.submit(
            isCurrent = { isCurrent(operation, catalog, authorization, current) },
            calculate = {
                calculate(continueWatching, catalog, hidden, watched, providers, favorites, selectedCategoryId, allIndexes, query, mode, current, scopedCategoryQuery, categoriesLimited, states, watchStates, authorization, it)
            },
            commit = ::commit,
        )
        // Until the worker publishes, show the new queries and mark the projection pending.
        state.let { existing ->
            if (existing is MoviesScreen.Loaded && existing.authorization === authorization) {
                // Only patched when the shown screen has the same authorization, so a screen from
                // a different projection is not relabelled.
                state = existing.copy(
                    searchQuery = query,
                    categorySearchQuery = scopedCategoryQuery,
                    projectionPending = true,
                )
            }
        }
        // Returns the interim state; the final screen arrives later through commit.
        return state
    }

    private fun authorized(authorization: ParentalCatalogAccess.Request?, current: ConnectionProfile): Boolean {
        val access = parental ?: return true
        if (authorization == null) return false
        return authorization.session.connectionId == current.id && access.current(authorization)
    }

    // Reads only its parameters, never presenter fields, so it can run on the projection worker;
    // poll is called after the movies are chosen and before sorting.
    private fun calculate(
        fullContinueWatching: IntArray,
        catalog: VodCatalog,
        hidden: Set<String>,
        fullWatched: IntArray,
        providers: List<VodCategory>,
        favorites: IntArray,
        selectedCategoryId: VodCategoryId,
        allIndexes: Lazy<IntArray?>?,
        query: String,
        mode: CatalogSortMode,
        current: ConnectionProfile,
        scopedCategoryQuery: String,
        categoriesLimited: Boolean,
        states: Map<VodMovieId, VodMovieUserState>,
        watchStates: Map<VodMovieId, WatchedState>,
        authorization: ParentalCatalogAccess.Request?,
        poll: () -> Unit,
    ): MoviesScreen.Loaded {
        // Virtual categories only count movies whose provider category is visible.
        val watchedIndexes = visibleIndexes(fullWatched, catalog.movies, hidden) { it.categoryId.value }
        val continueWatchingIndexes = visibleIndexes(fullContinueWatching, catalog.movies, hidden) { it.categoryId.value }
        val displayedCategories = visibleMovieCategories(
            providers, favorites.size, continueWatchingIndexes.size, watchedIndexes.size,
        )
        // Falls back to All when the selected category is not displayed, for example a provider
        // category the preferences now hide.
        val resolvedCategory = displayedCategories
            .takeIf { categories -> categories.any { it.id == selectedCategoryId } }
            ?.let { selectedCategoryId } ?: allMoviesCategory.id
        val source = when (resolvedCategory) {
            // A null lazy value, or moviesAt returning null, falls back to moviesFor(null, query).
            allMoviesCategory.id -> allIndexes?.value?.let {
                catalog.moviesAt(it, query) ?: catalog.moviesFor(null, query)
            } ?: catalog.moviesFor(null, query)
            favoriteMoviesCategory.id -> catalog.moviesAt(favorites, query)
            continueWatchingCategory.id -> catalog.moviesAt(continueWatchingIndexes, query)
            watchedMoviesCategory.id -> catalog.moviesAt(watchedIndexes, query)
            else -> catalog.moviesFor(resolvedCategory, query)
        }
        poll()
        return MoviesScreen.Loaded(
            connectionId = current.id,
            connectionName = current.displayName.value,
            categories = displayedCategories,
            selectedCategoryId = resolvedCategory,
            movies = sortCatalogItems(source, mode, VodMovie::name, VodMovie::providerAddedAt) { it.id.value },
            searchQuery = query,
            categorySearchQuery = scopedCategoryQuery,
            resultsLimited = categoriesLimited,
            movieUserStates = states,
            movieWatchedStates = watchStates,
            sortMode = mode,
            authorization = authorization,
        )
    }

    // Keeps the latest category search query rather than the one captured at submit time, since
    // searchCategories can change it without republishing.
    private fun commit(next: MoviesScreen.Loaded): MoviesScreen.Loaded {
        categories = next.categories
        pendingCategoryId = next.selectedCategoryId
        val current = next.copy(categorySearchQuery = categorySearchQuery)
        state = current
        return current
    }

    private fun isCurrent(
        operation: Int,
        catalog: VodCatalog,
        authorization: ParentalCatalogAccess.Request?,
        current: ConnectionProfile,
    ): Boolean = operation == generation &&
        masterCatalog === catalog &&
        authorized(authorization, current)

    // Entries that are neither favourite nor explicitly watched are removed from the map. All four
    // derived structures are rebuilt, then a republish runs if a catalog is loaded.
    private fun applyMovieUserState(value: VodMovieUserState) {
        val current = profile ?: return
        if (value.key.connectionId != current.id) return
        movieUserStates = if (value.favorite || value.explicitlyWatched) {
            movieUserStates + (value.key.movieId to value)
        } else {
            movieUserStates - value.key.movieId
        }
        rebuildWatchedStates()
        rebuildFavoriteIndexes()
        rebuildContinueWatchingIndexes()
        rebuildWatchedIndexes()
        masterCatalog?.let { publish(generation, pendingCategoryId, it) }
    }

    // Newest favourite first, ties broken by movie id for a stable order. Example: a at 100, b at
    // 200 and c at 200 give b, c, a.
    private fun rebuildFavoriteIndexes() {
        val ids = movieUserStates.values
            .asSequence()
            .filter { it.favorite }
            .sortedWith(
                compareByDescending<VodMovieUserState> { it.favoriteUpdatedAtMillis }
                    .thenBy { it.key.movieId.value },
            )
            .map { it.key.movieId }
            .toList()
        favoriteIndexes = indexesFor(ids)
    }

    // Keeps only progress the policy gives a resume position for, drops movies explicitly marked
    // watched, and orders by most recent update, then by id.
    private fun rebuildContinueWatchingIndexes() {
        if (masterCatalog == null) {
            continueWatchingIndexes = IntArray(0)
            return
        }
        val ids = playbackProgress.values
            .asSequence()
            .filter { VodPlaybackProgressPolicy.resumePosition(it) != null }
            .filterNot { movieUserStates[it.key.movieId]?.explicitlyWatched == true }
            .sortedWith(compareByDescending<VodPlaybackProgress> { it.updatedAtMillis }
                .thenBy { it.key.movieId.value })
            .map { it.key.movieId }
            .toList()
        continueWatchingIndexes = indexesFor(ids)
    }

    // Covers the union of ids in both maps, so a movie with only progress or only user state still
    // gets a derived state.
    private fun rebuildWatchedStates() {
        val movieIds = playbackProgress.keys + movieUserStates.keys
        movieWatchedStates = movieIds.associateWith { id ->
            vodMovieWatchedState(playbackProgress[id], movieUserStates[id])
        }
    }

    // Positions follow catalog order, not the order in which movies were watched.
    private fun rebuildWatchedIndexes() {
        val master = masterCatalog ?: run {
            watchedIndexes = IntArray(0)
            return
        }
        watchedIndexes = master.movies.mapIndexedNotNull { index, movie ->
            index.takeIf { movieWatchedStates[movie.id] == WatchedState.Watched }
        }.toIntArray()
    }

    // Catalog positions of the given ids, in the order of the ids; ids missing from
    // the catalog are skipped.
    private fun indexesFor(ids: List<VodMovieId>): IntArray {
        val master = masterCatalog ?: return IntArray(0)
        if (ids.isEmpty()) return IntArray(0)
        val desired = HashMap<VodMovieId, Int>(ids.size)
        // putIfAbsent keeps the first rank of a repeated id, so ordered has one slot per distinct
        // id.
        ids.forEachIndexed { rank, id -> desired.putIfAbsent(id, rank) }
        val ordered = arrayOfNulls<Int>(desired.size)
        // Example: ids [b, a, b] give ranks b=0 and a=1; a catalog [a, c, b] puts 2 in slot 0 and
        // 0 in slot 1, giving [2, 0]. If an id occurs twice in the catalog, the later position
        // wins.
        master.movies.forEachIndexed { index, movie ->
            desired[movie.id]?.let { rank -> ordered[rank] = index }
        }
        // Slots for ids absent from the catalog stay null and are dropped here.
        return ordered.filterNotNull().toIntArray()
    }

    private suspend fun readProgress(connectionId: ConnectionId): List<VodPlaybackProgress> =
        progressRepository.listForConnection(connectionId)

    private suspend fun readMovieStates(connectionId: ConnectionId): List<VodMovieUserState> =
        movieStateRepository.listMovieStates(connectionId)

    // Every failure path ends here, which sets the state and records LOAD_FAILURE with its stage
    // and the total elapsed time.
    private fun fail(name: String?, trace: CatalogLoadTrace? = null, stage: String? = null): MoviesScreen.Failure =
        MoviesScreen.Failure(name, "Couldn’t load movies. Check your connection or try again.").also {
            state = it
            trace?.event("LOAD_FAILURE", "stage" to stage, "totalMs" to trace.totalElapsedMillis())
        }
}
