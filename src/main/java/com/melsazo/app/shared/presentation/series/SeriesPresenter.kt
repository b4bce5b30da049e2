/*
 * Holds the state of a series catalog screen for one connection and turns it into SeriesScreen
 * values. open, refresh and retry run load, which resets every cached field, bumps a generation
 * counter, reads the connection profile, fetches categories, applies stored category preferences
 * and then calls loadMaster. loadMaster fetches the series list together with stored progress,
 * favorites, watched marks and episode indexes. Every awaited step rechecks the generation, so a
 * newer load, cancel or parental refresh wins over an older one. User actions update in-memory
 * maps, rebuild the favorite, continue-watching and watched index arrays, then call publish.
 * publish builds a Loaded screen either directly or through the bound CatalogProjection.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.CatalogLoadLogger
import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.NoOpCatalogLoadLogger
import com.melsazo.app.shared.catalog.series.SeriesCatalog
import com.melsazo.app.shared.catalog.series.SeriesCatalogSource
import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.catalog.series.SeriesLoadResult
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
import com.melsazo.app.shared.preferences.series.NoOpSeriesEpisodePlaybackProgressRepository
import com.melsazo.app.shared.preferences.series.NoOpSeriesUserStateRepository
import com.melsazo.app.shared.preferences.series.SeriesContinueWatchingDecision
import com.melsazo.app.shared.preferences.series.SeriesEpisodeIndex
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressRepository
import com.melsazo.app.shared.preferences.series.SeriesEpisodeUserState
import com.melsazo.app.shared.preferences.series.SeriesEpisodeUserStateKey
import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.series.SeriesUserStateKey
import com.melsazo.app.shared.preferences.series.SeriesUserStateRepository
import com.melsazo.app.shared.preferences.series.aggregateSeriesWatchedState
import com.melsazo.app.shared.preferences.series.deriveSeriesContinueWatching
import com.melsazo.app.shared.preferences.series.seriesEpisodeWatchedState
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogProjection
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.catalog.sortCatalogItems
import java.util.concurrent.CancellationException

/**
 * Only repository and source are required. The other collaborators default to no-op repositories,
 * clocks that return 0, and null for category preferences and parental access. With parental left
 * null, authorized and canPresent always return true.
 */
class SeriesPresenter(
    private val repository: ConnectionRepository,
    private val source: SeriesCatalogSource,
    private val progressRepository: SeriesEpisodePlaybackProgressRepository = NoOpSeriesEpisodePlaybackProgressRepository,
    private val userStateRepository: SeriesUserStateRepository = NoOpSeriesUserStateRepository,
    private val nowMillis: () -> Long = { 0L },
    private val loadLogger: CatalogLoadLogger = NoOpCatalogLoadLogger,
    private val elapsedRealtimeMillis: () -> Long = { 0L },
    private val categoryPreferences: CategoryPreferencesRepository? = null,
    private val parental: ParentalCatalogAccess? = null,
) {
    // Incremented by load, cancel and refreshParentalProjection. Async work captures the value
    // when it starts and drops its result once the counter has moved. For example, a load started
    // at 3 that resumes after cancel (now 4) returns the current state without writing anything.
    private var generation = 0
    // Set once findById resolves, possibly to null. The mutation methods use its id to key
    // repository writes and to confirm the connection did not change across a suspension.
    private var profile: ConnectionProfile? = null
    // Set at the start of load, before the profile is known, so refresh can reload the same
    // connection even after a failed lookup. Only cancel clears it.
    private var activeConnectionId: ConnectionId? = null
    // Category list currently offered to the UI, including the virtual entries added by
    // visibleSeriesCategories. selectCategory accepts only ids from this list.
    private var categories: List<SeriesCategory> = emptyList()
    // Provider categories with the four virtual ids removed, before any renaming or hiding from
    // preferences.
    private var providerCategories: List<SeriesCategory> = emptyList()
    // isTruncated of the category response. It is OR-ed with the series catalog's own flag to set
    // resultsLimited.
    private var categoriesLimited = false
    // Catalog after parental filtering. publish proceeds only when this is the very instance its
    // caller captured.
    private var masterCatalog: SeriesCatalog? = null
    // Unfiltered catalog from the source, kept so refreshParentalProjection can reapply parental
    // filtering without fetching again.
    private var originalMaster: SeriesCatalog? = null
    // Parental request that was current when masterCatalog was committed. Each published screen
    // carries it, and publish stops once it is no longer current.
    private var masterAuthorization: ParentalCatalogAccess.Request? = null
    // Resume data keyed by episode. Watched and unwatched actions remove entries from it.
    private var playbackProgress: Map<SeriesEpisodeId, SeriesEpisodePlaybackProgress> = emptyMap()
    private var seriesUserStates: Map<SeriesId, SeriesUserState> = emptyMap()
    private var episodeUserStates: Map<SeriesEpisodeId, SeriesEpisodeUserState> = emptyMap()
    // Aggregated watched state per series. Unwatched series are left out, so a missing key means
    // unwatched.
    private var seriesWatchedStates: Map<SeriesId, WatchedState> = emptyMap()
    // Episode-to-series lookup merged from progress entries, episode user states and stored
    // episode indexes. Used when a progress entry or state lacks its own series id.
    private var seriesByEpisode: Map<SeriesEpisodeId, SeriesId> = emptyMap()
    // Per-series episode lists loaded from storage or built from details. The continue-watching
    // and watched rules read them.
    private var episodeIndexesBySeries: Map<SeriesId, SeriesEpisodeIndex> = emptyMap()
    // Last preferences applied. applyCategoryPreferences ignores a value equal to this one.
    private var categoryCustomization = CategoryPreferences()
    // Provider categories after preferences renamed or reordered them. This is the base list for
    // the visible categories.
    private var effectiveProviderCategories: List<SeriesCategory> = emptyList()
    // Provider category ids hidden by preferences. Series in these categories are dropped from the
    // all, continue-watching and watched lists.
    private var hiddenCategoryIds: Set<String> = emptySet()
    // Positions in masterCatalog.series in favorite order, most recently favorited first.
    private var favoriteIndexes = IntArray(0)
    // Positions in masterCatalog.series in continue-watching order, most recent playback first.
    private var continueWatchingIndexes = IntArray(0)
    // Positions in catalog order of series whose aggregated state is Watched.
    private var watchedIndexes = IntArray(0)
    // Episode to resume for each series in the continue-watching list. It holds only series
    // present in the catalog.
    private var continueWatchingEpisodeBySeries: Map<SeriesId, SeriesEpisodeId> = emptyMap()
    // Lazily computed positions of series outside hidden categories. A new value is made only when
    // a catalog is committed or the hidden set changes. The work runs on first read in
    // publishCalculate.
    private var allVisibleIndexes: Lazy<IntArray?>? = null
    private var selectedCategoryId = allSeriesCategory.id
    // When bound, publish hands the calculation to it; otherwise publish computes and commits
    // synchronously.
    val projection = CatalogProjection<SeriesScreen.Loaded>()
    private var searchQuery = ""
    private var categorySearchQuery = ""
    private var sortMode = CatalogSortMode.RecentlyAdded
    // The last screen handed out. Methods that cannot act return it unchanged.
    private var state: SeriesScreen = SeriesScreen.Loading(null)

    // Opening a connection resets the category selection and both search queries to their
    // defaults.
    suspend fun open(id: ConnectionId): SeriesScreen = load(id, keepSelection = false)
    // Reloads the active connection and keeps the selection and queries. With no active
    // connection, it returns the current state without loading.
    suspend fun refresh(): SeriesScreen = activeConnectionId?.let { load(it, keepSelection = true) } ?: state
    suspend fun retry(): SeriesScreen = refresh()

    // Every cached field is cleared before the first suspension. This keeps data from an earlier
    // connection or load from being published while this one runs.
    private suspend fun load(connectionId: ConnectionId, keepSelection: Boolean): SeriesScreen {
        projection.clear()
        masterAuthorization = null
        // The generation captured here is compared after each suspension below.
        val requestGeneration = generation + 1
        generation = requestGeneration
        activeConnectionId = connectionId
        state = SeriesScreen.Loading(null)
        categoryCustomization = CategoryPreferences()
        effectiveProviderCategories = emptyList()
        hiddenCategoryIds = emptySet()
        allVisibleIndexes = null
        // The trace is tagged with this load's generation, so log events from overlapping loads
        // can be told apart.
        val trace = CatalogLoadTrace("Series", requestGeneration.toLong(), loadLogger, elapsedRealtimeMillis)
        trace.event("LOAD_START", "refresh" to keepSelection)
        // Selection and queries are saved before the reset so a refresh can restore them
        // afterwards.
        val preservedCategory = selectedCategoryId
        val preservedSearchQuery = searchQuery
        val preservedCategorySearchQuery = categorySearchQuery
        categories = emptyList()
        providerCategories = emptyList()
        categoriesLimited = false
        masterCatalog = null
        originalMaster = null
        playbackProgress = emptyMap()
        seriesUserStates = emptyMap()
        episodeUserStates = emptyMap()
        seriesWatchedStates = emptyMap()
        seriesByEpisode = emptyMap()
        episodeIndexesBySeries = emptyMap()
        favoriteIndexes = IntArray(0)
        continueWatchingIndexes = IntArray(0)
        watchedIndexes = IntArray(0)
        continueWatchingEpisodeBySeries = emptyMap()
        if (keepSelection) {
            selectedCategoryId = preservedCategory
            searchQuery = preservedSearchQuery
            categorySearchQuery = preservedCategorySearchQuery
        } else {
            selectedCategoryId = allSeriesCategory.id
            searchQuery = ""
            categorySearchQuery = ""
        }
        return try {
            val target = repository.findById(connectionId)
            // A newer load or cancel ran while the profile was being looked up. Return whatever
            // state that call set.
            if (generation != requestGeneration) return state
            profile = target
            // A missing profile ends as Failure with stage PROFILE.
            val connection = target ?: return fail(null, trace, "PROFILE")
            // A non-Xtream connection gets an Empty screen, and no failure event is logged.
            if (connection !is XtreamConnectionProfile) {
                val unavailable = SeriesScreen.Empty(connection.displayName.value, "Series are not available for this connection.")
                state = unavailable
                return unavailable
            }
            // The Loading screen now carries the connection name while categories are fetched.
            state = SeriesScreen.Loading(connection.displayName.value)
            val result = source.categories(connection, trace)
            if (generation != requestGeneration) return state
            when (result) {
                is SeriesLoadResult.Success -> {
                    // Virtual ids are removed so a provider category with the same id cannot
                    // collide with the entries visibleSeriesCategories adds.
                    providerCategories = result.catalog.categories.filter {
                        it.id != allSeriesCategory.id && it.id != favoriteSeriesCategory.id &&
                            it.id != continueWatchingSeriesCategory.id && it.id != watchedSeriesCategory.id
                    }
                    // readForCatalog is an extension on the nullable repository, so this call runs
                    // even when no preferences repository was supplied.
                    val preferences = categoryPreferences.readForCatalog(
                        CategoryScope(connectionId, CategoryCatalog.Series),
                    )
                    // Reading preferences may suspend, so the generation is checked again before
                    // anything is applied.
                    if (generation != requestGeneration) return state
                    updateCategoryProjection(preferences)
                    // The counts are zero here because the favorite, continue-watching and watched
                    // indexes stay empty until loadMaster commits.
                    categories = visibleSeriesCategories(effectiveProviderCategories, 0, 0, 0)
                    categoriesLimited = result.catalog.isTruncated
                    // The screen that loadMaster returns becomes the result of load.
                    loadMaster(connection, requestGeneration, trace)
                }
                // The Unavailable result also sets state, by way of also.
                SeriesLoadResult.Unavailable -> SeriesScreen.Empty(connection.displayName.value, "Series are not available for this connection.").also { state = it }
                SeriesLoadResult.Failure -> fail(connection.displayName.value, trace, "CATEGORIES")
            }
        } catch (exception: CancellationException) {
            // A cancelled load still records a Failure if it is the newest one. It then rethrows
            // so coroutine cancellation propagates.
            trace.event("LOAD_CANCELLED", "stage" to "PRESENTER")
            if (generation == requestGeneration) fail(profile?.displayName?.value, trace, "CANCELLED")
            throw exception
        } catch (exception: Exception) {
            // Any other exception becomes a Failure only for the newest generation; a stale load
            // returns the current state.
            trace.event("LOAD_FAILURE", "stage" to "PRESENTER", "exception" to (exception::class.simpleName ?: "Exception"))
            if (generation == requestGeneration) fail(profile?.displayName?.value, trace, "PRESENTER") else state
        }
    }

    // Ids not in categories are ignored, and choosing a category clears both search queries.
    // Before a catalog is committed, only the field changes and the existing state is returned.
    fun selectCategory(id: SeriesCategoryId): SeriesScreen {
        if (categories.none { it.id == id }) return state
        selectedCategoryId = id
        searchQuery = ""
        categorySearchQuery = ""
        return masterCatalog?.let { publish(generation, it) } ?: state
    }

    // The query is stored even before the catalog loads, so the next publish picks it up.
    fun searchSeries(query: String): SeriesScreen {
        searchQuery = query
        return masterCatalog?.let { publish(generation, it) } ?: state
    }
    // Category search patches only the Loaded screen, without republishing. publishCommit copies
    // the current category query in, so the value survives a pending projection.
    fun searchCategories(query: String): SeriesScreen {
        categorySearchQuery = query
        val current = state as? SeriesScreen.Loaded ?: return state
        state = current.copy(categorySearchQuery = query)
        return state
    }
    // Choosing the mode already in use returns the current state without republishing.
    fun sort(mode: CatalogSortMode): SeriesScreen {
        if (sortMode == mode) return state
        sortMode = mode
        return masterCatalog?.let { publish(generation, it) } ?: state
    }
    // Null when the series has no resumable episode or is not in the committed catalog.
    fun continueWatchingEpisode(seriesId: SeriesId): SeriesEpisodeId? = continueWatchingEpisodeBySeries[seriesId]

    // Builds an episode index from freshly loaded details so the watched and continue-watching
    // rules can see every episode of the series. The rebuilds run before the save, so the screen
    // updates even if persistence fails.
    suspend fun registerDetails(details: SeriesDetails): SeriesScreen {
        val connection = profile ?: return state
        val index = SeriesEpisodeIndex.from(connection.id, details)
        // Merged with plus, so entries for other episodes remain and each of these episodes now
        // maps to this series.
        seriesByEpisode = seriesByEpisode + index.episodes.associate {
            it.episodeId to details.seriesId
        }
        episodeIndexesBySeries = episodeIndexesBySeries + (details.seriesId to index)
        rebuildFavoriteIndexes()
        rebuildContinueWatchingIndexes()
        rebuildSeriesWatchedStates()
        // Saving the index is best effort; the in-memory state is already updated.
        try {
            userStateRepository.saveEpisodeIndex(index)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
        }
        return masterCatalog?.let { publish(generation, it) } ?: state
    }

    // Progress for another connection is ignored. If normalize returns null, nothing changes and
    // the current state is returned.
    fun applyPlaybackProgress(value: SeriesEpisodePlaybackProgress): SeriesScreen {
        val connection = profile ?: return state
        if (value.key.connectionId != connection.id) return state
        val normalized = SeriesEpisodePlaybackProgressPolicy.normalize(value) ?: return state
        playbackProgress = playbackProgress + (normalized.key.episodeId to normalized)
        // A series id on the progress entry overrides any earlier lookup entry for that episode.
        normalized.seriesId?.let { seriesByEpisode = seriesByEpisode + (normalized.key.episodeId to it) }
        // Continue watching is rebuilt before watched states, and both read the updated progress
        // map.
        rebuildContinueWatchingIndexes(); rebuildSeriesWatchedStates()
        return masterCatalog?.let { publish(generation, it) } ?: state
    }

    // Flips the favorite flag through the repository, using the clock clamped to non-negative. The
    // returned state is applied in memory only if no reload or connection switch happened during
    // the call. It is returned either way; the result is null only when no profile is set.
    suspend fun toggleFavorite(seriesId: SeriesId): SeriesUserState? {
        val requestGeneration = generation
        val connection = profile ?: return null
        val key = SeriesUserStateKey(connection.id, seriesId)
        val currentFavorite = seriesUserStates[seriesId]?.favorite == true
        val state = userStateRepository.setSeriesFavorite(key, !currentFavorite, nowMillis().coerceAtLeast(0))
        if (requestGeneration == generation && profile?.id == connection.id) {
            // Turning a favorite off removes the series entry instead of storing a non-favorite
            // state.
            seriesUserStates = if (state.favorite) seriesUserStates + (seriesId to state) else seriesUserStates - seriesId
            rebuildFavoriteIndexes()
            // The published screen is left in state rather than returned, since this method
            // returns the stored user state.
            masterCatalog?.let { publish(generation, it) }
        }
        return state
    }

    suspend fun setEpisodeWatched(seriesId: SeriesId, episodeId: SeriesEpisodeId, watched: Boolean): SeriesScreen {
        val requestGeneration = generation
        val connection = profile ?: return state
        val key = SeriesEpisodeUserStateKey(connection.id, episodeId)
        // Marking an episode unwatched yields no state. It is held as null so the entry is removed
        // below.
        val state = if (watched) {
            userStateRepository.markEpisodeWatched(key, seriesId)
        } else {
            userStateRepository.markEpisodeUnwatched(key)
            null
        }
        // A reload or connection switch during the write leaves memory untouched, and the current
        // screen is returned.
        if (requestGeneration != generation || profile?.id != connection.id) return this.state
        episodeUserStates = if (state != null) {
            episodeUserStates + (episodeId to state)
        } else {
            episodeUserStates - episodeId
        }
        // Watched and unwatched both clear in-progress resume data for this episode.
        playbackProgress = playbackProgress - episodeId
        // Recorded so rebuildSeriesWatchedStates can still attribute the episode after its user
        // state is removed.
        seriesByEpisode = seriesByEpisode + (episodeId to seriesId)
        rebuildContinueWatchingIndexes()
        rebuildSeriesWatchedStates()
        return masterCatalog?.let { publish(generation, it) } ?: this.state
    }
    // Gathers every episode id across all seasons into an ordered set and writes them in one
    // repository call.
    suspend fun setSeriesWatched(details: SeriesDetails, watched: Boolean): SeriesScreen {
        val requestGeneration = generation
        val connection = profile ?: return state
        val episodes = details.seasons.flatMap { season -> season.episodes }.mapTo(linkedSetOf()) { it.id }
        userStateRepository.setSeriesEpisodesWatched(
            connection.id,
            details.seriesId,
            episodes,
            watched,
        )
        if (requestGeneration != generation || profile?.id != connection.id) return state
        episodeUserStates = if (watched) {
            // Local episode states are built here from the ids and the series id; the repository's
            // result is not read back.
            episodeUserStates + episodes.associateWith { SeriesEpisodeUserState(SeriesEpisodeUserStateKey(connection.id, it), details.seriesId) }
        } else {
            episodeUserStates - episodes
        }
        // Series/season watched actions clear resume points.
        playbackProgress = playbackProgress - episodes
        seriesByEpisode = seriesByEpisode + episodes.associateWith { details.seriesId }
        // The details also refresh this series' episode index, giving the watched aggregate the
        // full episode list. setSeasonWatched does not do this.
        episodeIndexesBySeries = episodeIndexesBySeries + (details.seriesId to SeriesEpisodeIndex.from(connection.id, details))
        rebuildContinueWatchingIndexes()
        rebuildSeriesWatchedStates()
        return masterCatalog?.let { publish(generation, it) } ?: this.state
    }
    // An unknown season number returns the current state with nothing written.
    suspend fun setSeasonWatched(details: SeriesDetails, seasonNumber: Int, watched: Boolean): SeriesScreen {
        val requestGeneration = generation
        val connection = profile ?: return state
        val season = details.seasons.firstOrNull { it.seasonNumber == seasonNumber } ?: return state
        val episodes = season.episodes.mapTo(linkedSetOf()) { it.id }
        userStateRepository.setSeriesEpisodesWatched(
            connection.id,
            details.seriesId,
            episodes,
            watched,
        )
        if (requestGeneration != generation || profile?.id != connection.id) return state
        episodeUserStates = if (watched) {
            episodeUserStates + episodes.associateWith { SeriesEpisodeUserState(SeriesEpisodeUserStateKey(connection.id, it), details.seriesId) }
        } else {
            episodeUserStates - episodes
        }
        playbackProgress = playbackProgress - episodes
        seriesByEpisode = seriesByEpisode + episodes.associateWith { details.seriesId }
        rebuildContinueWatchingIndexes()
        rebuildSeriesWatchedStates()
        return masterCatalog?.let { publish(generation, it) } ?: state
    }

    // Bumps generation so any in-flight load, mutation or projection result is discarded, then
    // returns every field to its initial value. Because profile and activeConnectionId are
    // cleared, a later refresh returns Loading(null) without loading.
    fun cancel() {
        projection.clear()
        masterAuthorization = null
        generation += 1; effectiveProviderCategories = emptyList(); allVisibleIndexes = null; activeConnectionId = null; profile = null; categories = emptyList(); providerCategories = emptyList(); categoriesLimited = false; masterCatalog = null; originalMaster = null; playbackProgress = emptyMap(); seriesUserStates = emptyMap(); episodeUserStates = emptyMap(); seriesWatchedStates = emptyMap(); seriesByEpisode = emptyMap(); episodeIndexesBySeries = emptyMap(); favoriteIndexes = IntArray(0); continueWatchingIndexes = IntArray(0); watchedIndexes = IntArray(0); continueWatchingEpisodeBySeries = emptyMap(); selectedCategoryId = allSeriesCategory.id; searchQuery = ""; categorySearchQuery = ""; state = SeriesScreen.Loading(null)
    }

    // Checks a previously built Loaded screen. Without parental control any screen passes.
    // Otherwise the screen needs an authorization for the same connection that is still current.
    fun canPresent(screen: SeriesScreen.Loaded): Boolean {
        val security = parental ?: return true
        val authorization = screen.authorization ?: return false
        return authorization.session.connectionId == screen.connectionId && security.current(authorization)
    }
    fun currentScreen(): SeriesScreen = state
    // Returns the parental-filtered series only when they belong to the requested connection.
    // Returns null while loading or for another connection.
    fun loadedSeries(connectionId: ConnectionId): List<SeriesItem>? = masterCatalog?.takeIf { activeConnectionId == connectionId }?.series
    // Reruns loadMaster on the cached unfiltered catalog under a new generation, which redoes
    // parental filtering and authorization without a network fetch. It needs an Xtream profile and
    // a committed original catalog; otherwise it returns the current state.
    suspend fun refreshParentalProjection(): SeriesScreen {
        val connection = profile as? XtreamConnectionProfile ?: return state
        val catalog = originalMaster ?: return state
        projection.clear(); masterCatalog = null; masterAuthorization = null
        // The pre-increment invalidates any publish or projection queued under the old generation
        // before loadMaster captures the new one.
        return loadMaster(connection, ++generation, CatalogLoadTrace("Series", generation.toLong()), catalog)
    }
    // With source null it fetches from the catalog source; otherwise it wraps the given catalog as
    // a success and skips the fetch.
    private suspend fun loadMaster(connection: XtreamConnectionProfile, requestGeneration: Int, trace: CatalogLoadTrace, source: SeriesCatalog? = null): SeriesScreen {
        // Show the category list with a loading flag while the series catalog is fetched.
        state = SeriesScreen.Loaded(
            connectionId = connection.id,
            connectionName = connection.displayName.value,
            categories = categories,
            selectedCategoryId = categories.firstOrNull { it.id == selectedCategoryId }?.id ?: allSeriesCategory.id,
            series = emptyList(),
            loadingSeries = true,
            resultsLimited = categoriesLimited,
            sortMode = sortMode,
        )
        return try {
            // The parental request begins before the fetch. A null request means no parental
            // filtering applies to this load.
            val authorization = parental?.begin(CategoryCatalog.Series)
            val outcome = if (source == null) this.source.series(connection, trace) else SeriesLoadResult.Success(source)
            when (outcome) {
                is SeriesLoadResult.Success -> {
                    // A newer generation began during the fetch, so this result is dropped.
                    if (requestGeneration != generation) return state
                    // Stored before filtering so a parental refresh can start again from the
                    // unfiltered list.
                    originalMaster = outcome.catalog
                    // parental is non-null whenever authorization is, because the authorization
                    // came from parental?.begin.
                    val catalog = if (authorization == null) outcome.catalog else parental!!.series(connection.id, outcome.catalog, authorization)
                    // The four reads run in sequence, and each may suspend, hence the second
                    // generation check below.
                    val progress = readProgress(connection.id)
                    val userStates = readSeriesStates(connection.id)
                    val episodeStates = readEpisodeStates(connection.id)
                    val indexes = readEpisodeIndexes(connection.id)
                    if (requestGeneration != generation) return state
                    // If the authorization expired during the reads, the load fails with stage
                    // AUTHORIZATION instead of showing the data.
                    if (authorization != null && parental?.current(authorization) != true) return fail(connection.displayName.value, trace, "AUTHORIZATION")
                    val commitStarted = trace.now()
                    trace.event("INDEX_BUILD_START")
                    // From here to publish nothing suspends, so every field is replaced together
                    // under one generation.
                    masterAuthorization = authorization
                    masterCatalog = catalog
                    // Uses the hidden set from the preferences applied during load.
                    allVisibleIndexes = visibilityIndexes(catalog.series)
                    playbackProgress = progress.associateBy { it.key.episodeId }
                    seriesUserStates = userStates.associateBy { it.key.seriesId }
                    episodeUserStates = episodeStates.associateBy { it.key.episodeId }
                    episodeIndexesBySeries = indexes.associateBy { it.key.seriesId }
                    // Map plus lets later sources win on a conflict. Index entries override
                    // episode user states, which override progress entries.
                    seriesByEpisode = progress.mapNotNull { item -> item.seriesId?.let { item.key.episodeId to it } }.toMap() + episodeStates.associate { it.key.episodeId to it.seriesId } + indexes.flatMap { index -> index.episodes.map { it.episodeId to index.key.seriesId } }
                    trace.event("VIRTUAL_CATEGORIES_START")
                    // The index builders read masterCatalog, which was just set. The favorite,
                    // continue-watching and watched rebuilds run in that order.
                    rebuildFavoriteIndexes()
                    rebuildContinueWatchingIndexes()
                    rebuildSeriesWatchedStates()
                    trace.event("INDEX_BUILD_END", "categories" to catalog.categoryIndexes.size, "elapsedMs" to trace.elapsedSince(commitStarted))
                    trace.event("VIRTUAL_CATEGORIES_END", "elapsedMs" to trace.elapsedSince(commitStarted))
                    // Published under the captured generation, so it returns the current state if
                    // publish finds the catalog or generation changed.
                    val result = publish(requestGeneration, catalog)
                    trace.event("COMMIT", "count" to catalog.series.size)
                    trace.event("LOAD_SUCCESS", "totalMs" to trace.totalElapsedMillis())
                    result
                }
                else -> if (requestGeneration == generation) fail(connection.displayName.value, trace, "CATALOG") else state
            }
        } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { trace.event("LOAD_FAILURE", "stage" to "CATALOG_COMMIT", "exception" to (exception::class.simpleName ?: "Exception")); if (requestGeneration == generation) fail(connection.displayName.value, trace, "CATALOG_COMMIT") else state }
    }

    // Builds categories from the unmodified provider list with the current virtual counts,
    // ignoring renames and hiding. Returns null unless a catalog is committed for this connection.
    fun originalCategories(connectionId: ConnectionId): List<SeriesCategory>? = if (masterCatalog == null || activeConnectionId != connectionId) null else visibleSeriesCategories(providerCategories, favoriteIndexes.size, continueWatchingIndexes.size, watchedIndexes.size)
    // When nothing is committed, fetches categories directly and builds the list with zero virtual
    // counts. A non-Xtream profile or a failed fetch yields null.
    suspend fun loadOriginalCategories(connectionId: ConnectionId): List<SeriesCategory>? = originalCategories(connectionId) ?: (repository.findById(connectionId) as? XtreamConnectionProfile)?.let { (source.categories(it) as? SeriesLoadResult.Success)?.catalog?.categories?.let { raw -> visibleSeriesCategories(raw, 0, 0, 0) } }
    // Acts only when a Loaded screen and a catalog exist for this connection and the preferences
    // differ from those last applied.
    fun applyCategoryPreferences(connectionId: ConnectionId, preferences: CategoryPreferences): SeriesScreen {
        val current = state as? SeriesScreen.Loaded ?: return state
        val catalog = masterCatalog ?: return state
        if (activeConnectionId != connectionId || preferences == categoryCustomization) return state
        val changed = updateCategoryProjection(preferences)
        // With a bound projection, a changed hidden set clears the shown series, marks the screen
        // pending and resubmits. A screen already pending is resubmitted even when nothing
        // changed.
        if (projection.isBound) {
            if (changed || current.projectionPending) {
                if (changed) state = current.copy(series = emptyList(), projectionPending = true)
                return publish(generation, catalog)
            }
        }
        // Otherwise the category list is recomputed synchronously, with continue-watching and
        // watched counts filtered by the hidden set.
        categories = projectedCategories(catalog)
        val selected = current.selectedCategoryId
        // All, continue watching and watched count as virtual here, so with one of them selected,
        // any hidden-set change republishes to refilter the list. With a provider category
        // selected that is still listed, only the category list is patched.
        val virtual = selected == allSeriesCategory.id || selected == continueWatchingSeriesCategory.id || selected == watchedSeriesCategory.id
        val categoryExists = !virtual && categories.any { it.id == selected }
        if (changed && !categoryExists) return publish(generation, catalog)
        state = current.copy(categories = categories)
        return state
    }
    // Returns true only when the hidden id set changed. A rename alone updates
    // effectiveProviderCategories but reports false.
    private fun updateCategoryProjection(preferences: CategoryPreferences): Boolean {
        categoryCustomization = preferences
        effectiveProviderCategories = preferences.projectProviderCategories(
            providerCategories,
            { it.id.value },
            { it.name },
            { category, name -> category.copy(name = name) },
        )
        val hidden = preferences.hiddenProviderIds(
            allSeriesCategory.id.value,
            favoriteSeriesCategory.id.value,
            continueWatchingSeriesCategory.id.value,
            watchedSeriesCategory.id.value,
        )
        if (hidden == hiddenCategoryIds) return false
        hiddenCategoryIds = hidden
        // Recomputes the lazy visible indexes for the committed catalog, or null when none is
        // committed.
        allVisibleIndexes = masterCatalog?.series?.let(::visibilityIndexes)
        return true
    }
    // Captures the hidden set at call time, so the lazy result matches the set it was created for
    // even if hiddenCategoryIds changes later.
    private fun visibilityIndexes(items: List<SeriesItem>): Lazy<IntArray?> {
        val hidden = hiddenCategoryIds
        return lazy { visibleIndexes(items, hidden) { it.categoryId.value } }
    }

    // The favorite count is passed unfiltered, while the continue-watching and watched counts
    // exclude series in hidden categories.
    private fun projectedCategories(catalog: SeriesCatalog): List<SeriesCategory> {
        val hidden = hiddenCategoryIds
        return visibleSeriesCategories(
            effectiveProviderCategories,
            favoriteIndexes.size,
            visibleIndexes(continueWatchingIndexes, catalog.series, hidden) { it.categoryId.value }.size,
            visibleIndexes(watchedIndexes, catalog.series, hidden) { it.categoryId.value }.size,
        )
    }

    // Snapshots every field into locals so a deferred projection computes from the values at
    // submit time, not from later mutations.
    private fun publish(requestGeneration: Int, catalog: SeriesCatalog): SeriesScreen {
        // The identity check on the catalog rejects a publish aimed at a catalog that has since
        // been replaced.
        if (requestGeneration != generation || masterCatalog !== catalog) return state
        val connection = profile ?: return state
        val authorization = masterAuthorization
        if (!authorized(authorization, connection)) return state
        val selected = selectedCategoryId
        val query = searchQuery
        val categoryQuery = categorySearchQuery
        val mode = sortMode
        val providerList = effectiveProviderCategories
        val hidden = hiddenCategoryIds
        val allVisible = allVisibleIndexes
        val favorites = favoriteIndexes
        val continueIndexes = continueWatchingIndexes
        val watched = watchedIndexes
        val userStates = seriesUserStates
        val watchedStates = seriesWatchedStates
        // Results are marked limited if either the category response or the series catalog was
        // truncated.
        val limited = categoriesLimited || catalog.isTruncated
        // Without a bound projection, the result is calculated with a no-op checkpoint and
        // committed at once.
        if (!projection.isBound) {
            return publishCommit(
                publishCalculate(continueIndexes, catalog, hidden, watched, providerList, favorites, selected, allVisible, query, mode, connection, categoryQuery, limited, userStates, watchedStates, authorization) {},
            )
        }
        // submit receives a guard that is true only while the generation, catalog and
        // authorization are unchanged, then the calculation, then publishCommit.
        projection.submit(
            { requestGeneration == generation && masterCatalog === catalog && authorized(authorization, connection) },
            { checkpoint -> publishCalculate(continueIndexes, catalog, hidden, watched, providerList, favorites, selected, allVisible, query, mode, connection, categoryQuery, limited, userStates, watchedStates, authorization, checkpoint) },
            ::publishCommit,
        )
        // Meanwhile the current Loaded screen is marked pending with the new queries, unless it
        // was built under a different authorization.
        val current = state as? SeriesScreen.Loaded ?: return state
        if (current.authorization !== authorization) return state
        state = current.copy(searchQuery = query, categorySearchQuery = categoryQuery, projectionPending = true)
        return state
    }

    // Parental access, when present, must still be valid for this connection.
    private fun authorized(request: ParentalCatalogAccess.Request?, connection: ConnectionProfile): Boolean {
        // With no parental component every request passes; otherwise a missing request is
        // rejected.
        val access = parental ?: return true
        if (request == null) return false
        return request.session.connectionId == connection.id && access.current(request)
    }

    private fun publishCalculate(
        continueIndexes: IntArray,
        catalog: SeriesCatalog,
        hiddenIds: Set<String>,
        watchedIndexes: IntArray,
        providerCategories: List<SeriesCategory>,
        favoriteIndexes: IntArray,
        selectedCategoryId: SeriesCategoryId,
        allVisibleIndexes: Lazy<IntArray?>?,
        searchQuery: String,
        sortMode: CatalogSortMode,
        connection: ConnectionProfile,
        categorySearchQuery: String,
        limited: Boolean,
        seriesUserStates: Map<SeriesId, SeriesUserState>,
        seriesWatchedStates: Map<SeriesId, WatchedState>,
        authorization: ParentalCatalogAccess.Request?,
        checkpoint: () -> Unit,
    ): SeriesScreen.Loaded {
        // Continue-watching and watched positions drop series in hidden categories. Their sizes
        // feed the virtual category counts.
        val mutableContinue = visibleIndexes(continueIndexes, catalog.series, hiddenIds) { it.categoryId.value }
        val mutableWatched = visibleIndexes(watchedIndexes, catalog.series, hiddenIds) { it.categoryId.value }
        val visibleCategories = visibleSeriesCategories(providerCategories, favoriteIndexes.size, mutableContinue.size, mutableWatched.size)
        // If the selected category is no longer among the visible ones, for example a provider
        // category that was just hidden, the selection falls back to all series.
        val visibleSelection = if (visibleCategories.any { it.id == selectedCategoryId }) selectedCategoryId else allSeriesCategory.id
        val source = when (visibleSelection) {
            // When the lazy holder or its value is null, the unfiltered seriesFor(null, query) is
            // used.
            allSeriesCategory.id -> allVisibleIndexes?.value?.let { catalog.seriesAt(it, searchQuery) } ?: catalog.seriesFor(null, searchQuery)
            favoriteSeriesCategory.id -> catalog.seriesAt(favoriteIndexes, searchQuery)
            continueWatchingSeriesCategory.id -> catalog.seriesAt(mutableContinue, searchQuery)
            watchedSeriesCategory.id -> catalog.seriesAt(mutableWatched, searchQuery)
            else -> catalog.seriesFor(visibleSelection, searchQuery)
        }
        // Called between filtering and sorting; in the direct path it does nothing.
        checkpoint()
        // Sorting uses name, providerAddedAt and the id string as the selectors handed to
        // sortCatalogItems.
        val visible = sortCatalogItems(source, sortMode, SeriesItem::name, SeriesItem::providerAddedAt) { it.id.value }
        return SeriesScreen.Loaded(
            connectionId = connection.id,
            connectionName = connection.displayName.value,
            categories = visibleCategories,
            selectedCategoryId = visibleSelection,
            series = visible,
            searchQuery = searchQuery,
            categorySearchQuery = categorySearchQuery,
            resultsLimited = limited,
            seriesUserStates = seriesUserStates,
            seriesWatchedStates = seriesWatchedStates,
            sortMode = sortMode,
            authorization = authorization,
        )
    }

    // Writes back the category list and selection, which calculation may have corrected. It also
    // copies in the latest category query, since searchCategories can change it while a projection
    // is pending.
    private fun publishCommit(loaded: SeriesScreen.Loaded): SeriesScreen.Loaded {
        categories = loaded.categories
        selectedCategoryId = loaded.selectedCategoryId
        val screen = loaded.copy(categorySearchQuery = categorySearchQuery)
        state = screen
        return screen
    }

    // Orders favorites by favoriteUpdatedAtMillis, newest first, with ties broken by the series id
    // string. For example, A at 200, B at 100 and C at 200 give A, C, B.
    private fun rebuildFavoriteIndexes() {
        favoriteIndexes = indexesFor(
            seriesUserStates.values.asSequence()
                .filter(SeriesUserState::favorite)
                .sortedWith(compareByDescending<SeriesUserState> { it.favoriteUpdatedAtMillis }.thenBy { it.key.seriesId.value })
                .map { it.key.seriesId }
                .toList(),
        )
    }

    private fun rebuildContinueWatchingIndexes() {
        // With no catalog there are no positions to point at, so both continue-watching outputs
        // are emptied.
        val catalog = masterCatalog ?: run {
            continueWatchingIndexes = IntArray(0)
            continueWatchingEpisodeBySeries = emptyMap()
            return
        }
        val progressBySeries = HashMap<SeriesId, MutableMap<SeriesEpisodeId, SeriesEpisodePlaybackProgress>>().apply {
            // Progress is grouped by series, using the entry's own series id or else the
            // seriesByEpisode lookup. Entries with neither are skipped.
            playbackProgress.forEach { (episodeId, progress) ->
                val resolvedSeriesId = progress.seriesId ?: seriesByEpisode[episodeId] ?: return@forEach
                getOrPut(resolvedSeriesId) { linkedMapOf() }[episodeId] = progress
            }
        }
        val stateBySeries = HashMap<SeriesId, MutableMap<SeriesEpisodeId, SeriesEpisodeUserState>>().apply {
            // Episode user states are grouped by the series id they carry.
            episodeUserStates.forEach { (episodeId, state) -> getOrPut(state.seriesId) { linkedMapOf() }[episodeId] = state }
        }
        // Any series with progress, a user state or an index is a candidate.
        // deriveSeriesContinueWatching decides whether it has an episode to resume.
        val candidates = (progressBySeries.keys + stateBySeries.keys + episodeIndexesBySeries.keys).mapNotNull { seriesId ->
            deriveSeriesContinueWatching(episodeIndexesBySeries[seriesId], progressBySeries[seriesId].orEmpty(), stateBySeries[seriesId].orEmpty())?.let { seriesId to it }
        }.toMap()
        // Maps candidate series to their catalog position. Candidates missing from the catalog get
        // no entry and are left out of both outputs.
        val catalogIndexes = buildMap(candidates.size) {
            catalog.series.forEachIndexed { index, item -> if (candidates.containsKey(item.id)) put(item.id, index) }
        }
        // Most recent lastPlaybackAtMillis comes first, and null times sort after every timestamp.
        // Ties then follow catalog position and then the id string. For example, times 500, null
        // and 300 order as 500, 300, then the null one.
        val sorted = candidates.entries
            .sortedWith(
                compareByDescending<Map.Entry<SeriesId, SeriesContinueWatchingDecision>> { it.value.lastPlaybackAtMillis }
                    .thenByDescending { it.value.lastPlaybackAtMillis != null }
                    .thenBy { catalogIndexes[it.key] }
                    .thenBy { it.key.value },
            )
        continueWatchingEpisodeBySeries = linkedMapOf<SeriesId, SeriesEpisodeId>().also { target ->
            sorted.forEach { (seriesId, decision) -> if (catalogIndexes.containsKey(seriesId)) target[seriesId] = decision.episodeId }
        }
        // Positions follow the sorted order, so the list shows most recently played series first.
        continueWatchingIndexes = sorted.mapNotNull { (seriesId, _) -> catalogIndexes[seriesId] }.toIntArray()
    }

    private fun rebuildSeriesWatchedStates() {
        val catalog = masterCatalog ?: run { seriesWatchedStates = emptyMap(); watchedIndexes = IntArray(0); return }
        val episodesBySeries = HashMap<SeriesId, MutableMap<SeriesEpisodeId, WatchedState>>().apply {
            (playbackProgress.keys + episodeUserStates.keys).forEach { episodeId ->
                val seriesId = episodeUserStates[episodeId]?.seriesId ?: seriesByEpisode[episodeId] ?: return@forEach
                getOrPut(seriesId) { linkedMapOf() }[episodeId] =
                    seriesEpisodeWatchedState(playbackProgress[episodeId], episodeUserStates[episodeId])
            }
        }
        seriesWatchedStates = (episodesBySeries.keys + episodeIndexesBySeries.keys).mapNotNull { seriesId ->
            val scope = episodeIndexesBySeries[seriesId]?.takeIf { it.isComplete }?.episodes?.mapTo(linkedSetOf()) { it.episodeId }
            val state = aggregateSeriesWatchedState(scope, episodesBySeries[seriesId].orEmpty())
            // Unwatched results are omitted, which keeps the map limited to series with some
            // watched state.
            if (state == WatchedState.Unwatched) null else seriesId to state
        }.toMap()
        // Walks the catalog in order and keeps only series whose state is exactly Watched.
        watchedIndexes = catalog.series.indices.filter { seriesWatchedStates[catalog.series[it].id] == WatchedState.Watched }.toIntArray()
    }

    // Converts an ordered id list to catalog positions, keeping the list's order and dropping ids
    // absent from the catalog. For example, ids [B, A] with catalog [A, C, B] give ranks B=0 and
    // A=1, and the result [2, 0].
    private fun indexesFor(seriesIds: List<SeriesId>): IntArray {
        val catalog = masterCatalog ?: return IntArray(0)
        if (seriesIds.isEmpty()) return IntArray(0)
        val ranks = HashMap<SeriesId, Int>(seriesIds.size).apply { seriesIds.forEachIndexed { index, id -> putIfAbsent(id, index) } }
        val projectionIndexes = IntArray(ranks.size) { -1 }
        catalog.series.forEachIndexed { index, item ->
            ranks[item.id]?.let { rank -> projectionIndexes[rank] = index }
        }
        return buildList { projectionIndexes.forEach { index -> if (index >= 0) add(index) } }.toIntArray()
    }

    // All four readers are scoped to one connection and are called only from loadMaster.
    private suspend fun readProgress(connectionId: ConnectionId): List<SeriesEpisodePlaybackProgress> = progressRepository.listEpisodesForConnection(connectionId)
    private suspend fun readSeriesStates(connectionId: ConnectionId) = userStateRepository.listSeriesStates(connectionId)
    private suspend fun readEpisodeStates(connectionId: ConnectionId) = userStateRepository.listEpisodeUserStates(connectionId)
    private suspend fun readEpisodeIndexes(connectionId: ConnectionId) = userStateRepository.listEpisodeIndexes(connectionId)
    // Sets state to a Failure with a fixed message. It also logs LOAD_FAILURE with the stage and
    // total time when a trace is given.
    private fun fail(name: String?, trace: CatalogLoadTrace? = null, stage: String? = null): SeriesScreen.Failure = SeriesScreen.Failure(name, "Couldn’t load series. Check your connection or try again.").also { state = it; trace?.event("LOAD_FAILURE", "stage" to stage, "totalMs" to trace.totalElapsedMillis()) }
}
