/*
 * Adapts the shared movie and series catalog screens to the Cinematic catalog UI. Each screen
 * state (loading, empty, failure or loaded) is chosen in one composable per media kind. A loaded
 * screen is converted into a ForgeCatalogState whose items are built on demand by index. Typed ids
 * and snapshots are translated to and from the plain string ids the catalog uses. During a
 * refresh, the previous loaded body stays on screen with inert callbacks and a refresh pill.
 * Metadata for items comes from a per-connection store lookup plus optional enrichment flows.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.meta.MediaMetadataEnrichmentCoordinator
import com.melsazo.app.shared.catalog.meta.MediaMetadataKey
import com.melsazo.app.shared.catalog.meta.MediaMetadataStore
import com.melsazo.app.shared.catalog.meta.MediaMetadataType
import com.melsazo.app.shared.catalog.meta.metadataFlow
import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.series.allSeriesCategory
import com.melsazo.app.shared.presentation.series.continueWatchingSeriesCategory
import com.melsazo.app.shared.presentation.series.favoriteSeriesCategory
import com.melsazo.app.shared.presentation.series.watchedSeriesCategory
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.allMoviesCategory
import com.melsazo.app.shared.presentation.vod.continueWatchingCategory
import com.melsazo.app.shared.presentation.vod.favoriteMoviesCategory
import com.melsazo.app.shared.presentation.vod.watchedMoviesCategory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Live metadata lookup backed by the [MediaMetadataStore] and
 * enrichment coordinator, for one connection.
 */
fun forgeCatalogMetadataLookup(
    store: MediaMetadataStore,
    connectionId: ConnectionId,
    coordinator: MediaMetadataEnrichmentCoordinator? = null,
): ForgeCatalogMetadataLookup = object : ForgeCatalogMetadataLookup {
    // Reads only what is already cached in the store for this connection, type and provider id; it
    // never triggers enrichment, so a miss returns null.
    override suspend fun lookup(type: MediaMetadataType, providerId: String): CachedMediaMetadata? =
        store.get(MediaMetadataKey(connectionId, type, providerId))

    // Returns a flow that never emits when no coordinator was supplied, or when the coordinator
    // gives no flow for the key, so callers can always collect the result.
    override fun enrich(type: MediaMetadataType, providerId: String, title: String): Flow<CachedMediaMetadata?> {
        // The coordinator is captured once into a local so the null check and the call below see
        // the same value.
        val coord = coordinator
            ?: return emptyFlow()
        // The title is passed alongside the key so the coordinator has something to match on
        // beyond the provider id; a null result falls back to an empty flow.
        return coord.metadataFlow(
            MediaMetadataKey(connectionId, type, providerId),
            title,
        ) ?: emptyFlow()
    }
}

/**
 * Marks the four built-in movie categories by comparing ids against the shared virtual categories;
 * any provider category gets a null virtual tag. For example, a category whose id equals
 * favoriteMoviesCategory.id becomes Favorites and keeps its own name.
 */
private fun VodCategory.toForgeCategory(): ForgeCatalogCategory = ForgeCatalogCategory(
    id = id.value,
    name = name,
    virtual = when (id) {
        allMoviesCategory.id -> ForgeCatalogVirtual.All
        favoriteMoviesCategory.id -> ForgeCatalogVirtual.Favorites
        continueWatchingCategory.id -> ForgeCatalogVirtual.ContinueWatching
        watchedMoviesCategory.id -> ForgeCatalogVirtual.Watched
        else -> null
    },
)

/**
 * Maps the shared Loaded slice to the Cinematic catalog state; item bodies are
 * built lazily through [ForgeCatalogItemSource].
 */
fun MoviesScreen.Loaded.toForgeCatalogState(): ForgeCatalogState {
    // The receiver is bound to a name so the item lambdas below capture this exact Loaded instance
    // rather than resolving `this` inside nested scopes.
    val loaded = this
    // Only the count and two index-based lambdas are stored for items, so a ForgeCatalogItem is
    // built only when the catalog asks for a given index. Indexes must lie in 0 until movies.size.
    // Favorite is true only when a user state exists and is marked favorite. A movie with no
    // watched entry reads as Unwatched. The display title and tags are split out of the raw name,
    // while the raw name is also kept.
    return ForgeCatalogState(
        kind = ForgeCatalogKind.Movies,
        connectionKey = loaded.connectionId.value,
        connectionName = loaded.connectionName,
        categories = loaded.categories.map { it.toForgeCategory() },
        selectedCategoryId = loaded.selectedCategoryId.value,
        items = ForgeCatalogItemSource(
            count = loaded.movies.size,
            identityAt = { index -> loaded.movies[index].id.value },
            itemAt = { index ->
                val movie = loaded.movies[index]
                val title = forgeCatalogTitleParts(movie.name)
                ForgeCatalogItem(
                    movie.id.value,
                    movie.name,
                    title.title,
                    movie.posterUrl,
                    movie.year,
                    movie.rating,
                    loaded.movieUserStates[movie.id]?.favorite == true,
                    loaded.movieWatchedStates[movie.id] ?: WatchedState.Unwatched,
                    title.tags,
                )
            },
        ),
        searchQuery = loaded.searchQuery,
        categorySearchQuery = loaded.categorySearchQuery,
        loadingItems = loaded.loadingMovies,
        resultsLimited = loaded.resultsLimited,
        projectionPending = loaded.projectionPending,
        sortMode = loaded.sortMode,
    )
}

/**
 * Renames the movie-specific scroll and focus fields to the generic item fields; a null focused
 * movie gives a null focused item id.
 */
fun MoviesCatalogSnapshot.toForgeSnapshot(): ForgeCatalogSnapshot = ForgeCatalogSnapshot(
    categoryId = categoryId.value,
    categoryIndex = categoryIndex,
    categoryOffset = categoryOffset,
    itemIndex = movieIndex,
    itemOffset = movieOffset,
    focusedItemId = focusedMovieId?.value,
)

/**
 * The focused id is taken from the caller rather than parsed from focusedItemId, so the returned
 * snapshot always focuses the movie being opened.
 */
fun ForgeCatalogSnapshot.toMoviesSnapshot(focused: VodMovieId): MoviesCatalogSnapshot =
    MoviesCatalogSnapshot(
        categoryId = VodCategoryId(categoryId),
        categoryIndex = categoryIndex,
        categoryOffset = categoryOffset,
        movieIndex = itemIndex,
        movieOffset = itemOffset,
        focusedMovieId = focused,
    )

/**
 * One composable for all four source-driven states: loading, empty, failure, loaded.
 */
@Composable
fun ForgeCinematicMoviesCatalog(
    screen: MoviesScreen,
    restore: MoviesCatalogSnapshot?,
    consumeRestore: () -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
    refresh: () -> Unit,
    select: (VodCategoryId) -> Unit,
    search: (String) -> Unit,
    searchCategories: (String) -> Unit,
    sort: (CatalogSortMode) -> Unit,
    toggleFavorite: (VodMovieId) -> Unit,
    setWatched: (VodMovieId, Boolean) -> Unit,
    openDetails: (VodMovie, MoviesCatalogSnapshot) -> Unit,
    modifier: Modifier = Modifier,
    metadataLookup: ForgeCatalogMetadataLookup? = null,
    manageCategory: ((categoryId: String) -> Unit)? = null,
    /** Category id handed to the catalog for restoring its selection. */
    restoreCategoryId: String? = null,
    /** Last loaded body: while the screen is Loading and this is non-null, the
     * body stays mounted under the refresh pill instead of swapping to skeleton. */
    refreshingFrom: MoviesScreen.Loaded? = null,
) {
    // Reduce-motion comes from the general preferences composition local and is applied to the
    // whole themed subtree.
    val reduceMotion = LocalForgeGeneralPreferences.current.reduceMotion
    ForgeTvCinematicTheme(reduceMotion = reduceMotion) {
        // inRefresh is true only when a Loading screen is replaced by the last loaded body. A
        // screen that is already Loaded leaves it false, so the live branch runs.
        val inRefresh = screen is MoviesScreen.Loading && refreshingFrom != null
        // With a retained body, a reload renders the old Loaded state instead of the skeleton. The
        // Loading branch below is reached only when there is nothing to keep mounted.
        val body = if (screen is MoviesScreen.Loading && refreshingFrom != null) refreshingFrom else screen
        // Empty offers only back, while Failure also offers retry. Both show the shared message
        // localized through localizedSharedMessage.
        when (body) {
            is MoviesScreen.Loading -> ForgeDelayedReveal { ForgeSkeleton(ForgeSkeletonSurface.Movies, modifier, onBack = back) }
            is MoviesScreen.Empty -> ForgeLoadStatePanel(
                state = ForgeLoadState.Empty,
                modifier = modifier,
                onBack = back,
                title = stringResource(R.string.catalog_empty_items_movies),
                message = body.message.localizedSharedMessage(),
            )
            is MoviesScreen.Failure -> ForgeLoadStatePanel(
                state = ForgeLoadState.Error(ForgeRecoverableErrorKind.Provider),
                modifier = modifier,
                onRetry = retry,
                onBack = back,
                title = stringResource(R.string.catalog_failure_movies),
                message = body.message.localizedSharedMessage(),
            )
            is MoviesScreen.Loaded -> if (inRefresh) {
                // The caller's modifier goes on the Box rather than the catalog here, so the
                // catalog and the pill share one full-size container.
                Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The converted state is remembered per CatalogScreenKey built from the body,
                    // so recomposition reuses it until that key changes.
                    val loaded = remember(CatalogScreenKey(body)) { body.toForgeCatalogState() }
                    // Inert callbacks and a null restore keep the stale body from acting on input
                    // or consuming the pending restore. The real restore is then still available
                    // when the refreshed Loaded screen arrives.
                    ForgeCinematicCatalog(
                        state = loaded,
                        callbacks = forgeInertCatalogCallbacks(),
                        restore = null,
                        consumeRestore = {},
                        metadataLookup = metadataLookup,
                        restoreCategoryId = null,
                    )
                    // The pill is declared after the catalog, so the Box draws it on top, pinned
                    // to the top-end corner with fixed insets.
                    ForgeRefreshPill(modifier = Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 22.dp))
                }
            } else {
                // The same remember key is used as in the refresh branch, so the two branches stay
                // consistent when the same body is shown.
                val loaded = remember(CatalogScreenKey(body)) { body.toForgeCatalogState() }
                // The catalog reports plain string ids, and these callbacks wrap them back into
                // typed ids before reaching the screen's handlers. openDetails resolves the id
                // against the current movie list, and an id not found there is ignored. The
                // restore snapshot is translated once here, and consumeRestore is passed through
                // so the catalog can clear it after use.
                ForgeCinematicCatalog(
                    state = loaded,
                    modifier = modifier,
                    callbacks = ForgeCatalogCallbacks(
                        retry = retry,
                        refresh = refresh,
                        selectCategory = { id -> select(VodCategoryId(id)) },
                        search = search,
                        searchCategories = searchCategories,
                        sort = sort,
                        toggleFavorite = { id -> toggleFavorite(VodMovieId(id)) },
                        setWatched = { id, watched -> setWatched(VodMovieId(id), watched) },
                        openDetails = { id, snapshot ->
                            body.movies.firstOrNull { it.id.value == id }
                                ?.let { openDetails(it, snapshot.toMoviesSnapshot(it.id)) }
                        },
                        manageCategory = manageCategory,
                    ),
                    restore = restore?.toForgeSnapshot(),
                    consumeRestore = consumeRestore,
                    metadataLookup = metadataLookup,
                    restoreCategoryId = restoreCategoryId,
                )
            }
        }
    }
}

/**
 * Same virtual-category mapping as for movies, keyed on the series built-ins; unmatched ids stay
 * real categories with a null tag.
 */
private fun SeriesCategory.toForgeCategory(): ForgeCatalogCategory = ForgeCatalogCategory(
    id = id.value,
    name = name,
    virtual = when (id) {
        allSeriesCategory.id -> ForgeCatalogVirtual.All
        favoriteSeriesCategory.id -> ForgeCatalogVirtual.Favorites
        continueWatchingSeriesCategory.id -> ForgeCatalogVirtual.ContinueWatching
        watchedSeriesCategory.id -> ForgeCatalogVirtual.Watched
        else -> null
    },
)

/**
 * Mirrors the movie conversion. It reads the series list, cover URL and the series user and
 * watched maps, with the same on-demand item building and the same defaults for missing favorite
 * or watched entries.
 */
fun SeriesScreen.Loaded.toForgeCatalogState(): ForgeCatalogState {
    val loaded = this
    return ForgeCatalogState(
        kind = ForgeCatalogKind.Series,
        connectionKey = loaded.connectionId.value,
        connectionName = loaded.connectionName,
        categories = loaded.categories.map { it.toForgeCategory() },
        selectedCategoryId = loaded.selectedCategoryId.value,
        items = ForgeCatalogItemSource(
            count = loaded.series.size,
            identityAt = { index -> loaded.series[index].id.value },
            itemAt = { index ->
                val item = loaded.series[index]
                val title = forgeCatalogTitleParts(item.name)
                ForgeCatalogItem(
                    item.id.value,
                    item.name,
                    title.title,
                    item.coverUrl,
                    item.year,
                    item.rating,
                    loaded.seriesUserStates[item.id]?.favorite == true,
                    loaded.seriesWatchedStates[item.id] ?: WatchedState.Unwatched,
                    title.tags,
                )
            },
        ),
        searchQuery = loaded.searchQuery,
        categorySearchQuery = loaded.categorySearchQuery,
        loadingItems = loaded.loadingSeries,
        resultsLimited = loaded.resultsLimited,
        projectionPending = loaded.projectionPending,
        sortMode = loaded.sortMode,
    )
}

/**
 * Maps series scroll and focus fields to the generic ones; a null focused series id stays null.
 */
fun SeriesCatalogSnapshot.toForgeSnapshot(): ForgeCatalogSnapshot = ForgeCatalogSnapshot(
    categoryId = categoryId.value,
    categoryIndex = categoryIndex,
    categoryOffset = categoryOffset,
    itemIndex = seriesIndex,
    itemOffset = seriesOffset,
    focusedItemId = focusedSeriesId?.value,
)

/**
 * As with movies, the focus comes from the series being opened, not from the generic snapshot's
 * focused id.
 */
fun ForgeCatalogSnapshot.toSeriesSnapshot(focused: SeriesId): SeriesCatalogSnapshot =
    SeriesCatalogSnapshot(
        categoryId = SeriesCategoryId(categoryId),
        categoryIndex = categoryIndex,
        categoryOffset = categoryOffset,
        seriesIndex = itemIndex,
        seriesOffset = itemOffset,
        focusedSeriesId = focused,
    )

/**
 * Series counterpart of the movie catalog host, with the same state selection and refresh
 * handling. One difference is that marking a series watched needs the whole SeriesItem rather than
 * only its id.
 */
@Composable
fun ForgeCinematicSeriesCatalog(
    screen: SeriesScreen,
    restore: SeriesCatalogSnapshot?,
    consumeRestore: () -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
    refresh: () -> Unit,
    select: (SeriesCategoryId) -> Unit,
    search: (String) -> Unit,
    searchCategories: (String) -> Unit,
    sort: (CatalogSortMode) -> Unit,
    toggleFavorite: (SeriesId) -> Unit,
    setSeriesWatched: (SeriesItem, Boolean) -> Unit,
    openDetails: (SeriesItem, SeriesCatalogSnapshot) -> Unit,
    modifier: Modifier = Modifier,
    metadataLookup: ForgeCatalogMetadataLookup? = null,
    manageCategory: ((categoryId: String) -> Unit)? = null,
    /** Category id handed to the catalog for restoring its selection. */
    restoreCategoryId: String? = null,
    /** Last loaded body kept mounted during a refresh. See Movies above. */
    refreshingFrom: SeriesScreen.Loaded? = null,
) {
    val reduceMotion = LocalForgeGeneralPreferences.current.reduceMotion
    ForgeTvCinematicTheme(reduceMotion = reduceMotion) {
        val inRefresh = screen is SeriesScreen.Loading && refreshingFrom != null
        // The same substitution as for movies applies, so a Loading screen with a retained body
        // renders that body in refresh mode.
        val body = if (screen is SeriesScreen.Loading && refreshingFrom != null) refreshingFrom else screen
        when (body) {
            is SeriesScreen.Loading -> ForgeDelayedReveal { ForgeSkeleton(ForgeSkeletonSurface.Series, modifier, onBack = back) }
            is SeriesScreen.Empty -> ForgeLoadStatePanel(
                state = ForgeLoadState.Empty,
                modifier = modifier,
                onBack = back,
                title = stringResource(R.string.catalog_empty_items_series),
                message = body.message.localizedSharedMessage(),
            )
            is SeriesScreen.Failure -> ForgeLoadStatePanel(
                state = ForgeLoadState.Error(ForgeRecoverableErrorKind.Provider),
                modifier = modifier,
                onRetry = retry,
                onBack = back,
                title = stringResource(R.string.catalog_failure_series),
                message = body.message.localizedSharedMessage(),
            )
            is SeriesScreen.Loaded -> if (inRefresh) {
                // While refreshing, the series body is shown read-only under the pill, with no
                // restore handed over.
                Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The state is remembered per CatalogScreenKey of the retained body, so the
                    // stale catalog is not rebuilt on each recomposition.
                    val loaded = remember(CatalogScreenKey(body)) { body.toForgeCatalogState() }
                    ForgeCinematicCatalog(
                        state = loaded,
                        callbacks = forgeInertCatalogCallbacks(),
                        restore = null,
                        consumeRestore = {},
                        metadataLookup = metadataLookup,
                        restoreCategoryId = null,
                    )
                    ForgeRefreshPill(modifier = Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 22.dp))
                }
            } else {
                // The live series state is cached the same way, keyed on the current body.
                val loaded = remember(CatalogScreenKey(body)) { body.toForgeCatalogState() }
                // Unlike movies, setWatched looks the series up in the current body list by string
                // id and forwards the full item. An id missing from the list makes the call do
                // nothing, and openDetails follows the same lookup rule.
                ForgeCinematicCatalog(
                    state = loaded,
                    modifier = modifier,
                    callbacks = ForgeCatalogCallbacks(
                        retry = retry,
                        refresh = refresh,
                        selectCategory = { id -> select(SeriesCategoryId(id)) },
                        search = search,
                        searchCategories = searchCategories,
                        sort = sort,
                        toggleFavorite = { id -> toggleFavorite(SeriesId(id)) },
                        setWatched = { id, watched ->
                            body.series.firstOrNull { it.id.value == id }
                                ?.let { setSeriesWatched(it, watched) }
                        },
                        openDetails = { id, snapshot ->
                            body.series.firstOrNull { it.id.value == id }
                                ?.let { openDetails(it, snapshot.toSeriesSnapshot(it.id)) }
                        },
                        manageCategory = manageCategory,
                    ),
                    restore = restore?.toForgeSnapshot(),
                    consumeRestore = consumeRestore,
                    metadataLookup = metadataLookup,
                    restoreCategoryId = restoreCategoryId,
                )
            }
        }
    }
}
