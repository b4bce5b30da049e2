package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.FilterChip
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.MoviesVisibleFocus
import com.melsazo.app.shared.presentation.vod.VodCategorySearch
import com.melsazo.app.shared.presentation.vod.allMoviesCategory
import com.melsazo.app.shared.presentation.vod.continueWatchingCategory
import com.melsazo.app.shared.presentation.vod.favoriteMoviesCategory
import com.melsazo.app.shared.presentation.vod.watchedMoviesCategory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
private fun MoviesLoadedContent(
    loaded: MoviesScreen.Loaded,
    snapshot: MoviesCatalogSnapshot?,
    onConsumeRestore: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onSelectCategory: (VodCategoryId) -> Unit,
    onSearch: (String) -> Unit,
    onSearchCategories: (String) -> Unit,
    onSort: (CatalogSortMode) -> Unit,
    onToggleFavorite: (VodMovieId) -> Unit,
    onSetWatched: (VodMovieId, Boolean) -> Unit,
    onOpenDetails: (VodMovie, MoviesCatalogSnapshot) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val categoryListState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.categoryIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.categoryOffset ?: 0,
    )
    val movieGridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = snapshot?.movieIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.movieOffset ?: 0,
    )
    val categoryRequester = remember { FocusRequester() }
    val movieRequester = remember { FocusRequester() }
    val titleSearchRequester = remember { FocusRequester() }
    val categorySearchRequester = remember { FocusRequester() }
    val backRequester = remember { FocusRequester() }
    val sortRequester = remember { FocusRequester() }
    val refreshRequester = remember { FocusRequester() }
    // Refresh is disabled while movies load. The flag is also passed to header focus routing so
    // destinations can depend on it.
    val refreshEnabled = !loaded.loadingMovies

    // Maps a header focus destination to the requester of that header control.
    fun headerFocusRequester(node: CatalogHeaderFocusNode): FocusRequester = when (node) {
        CatalogHeaderFocusNode.Back -> backRequester
        CatalogHeaderFocusNode.Sort -> sortRequester
        CatalogHeaderFocusNode.Refresh -> refreshRequester
        CatalogHeaderFocusNode.CategorySearch -> categorySearchRequester
        else -> titleSearchRequester
    }

    val connectionId = loaded.connectionId
    // State keyed on connectionId resets when the connection changes, so ids from another catalog
    // are never reused.
    var focusZone by remember(connectionId) { mutableStateOf(MoviesFocusZone.Category) }
    var focusedCategoryId by remember(connectionId) { mutableStateOf<VodCategoryId?>(null) }
    var categoryFocusTargetId by remember(connectionId) { mutableStateOf<VodCategoryId?>(null) }
    var pendingCategoryFocusId by remember(connectionId) { mutableStateOf<VodCategoryId?>(null) }
    var focusedMovieId by remember(connectionId) {
        mutableStateOf<VodMovieId?>(snapshot?.focusedMovieId)
    }
    // This index is kept as the position to fall back to when the focused movie leaves the list.
    var focusedMovieIndex by remember(connectionId) { mutableStateOf(snapshot?.movieIndex ?: 0) }
    var movieFocusTargetId by remember(connectionId) {
        mutableStateOf<VodMovieId?>(snapshot?.focusedMovieId)
    }
    var pendingMovieFocusId by remember(connectionId) { mutableStateOf<VodMovieId?>(null) }
    var searchTarget by remember(connectionId) { mutableStateOf<MoviesSearchTarget?>(null) }
    var contextMovie by remember(connectionId) { mutableStateOf<VodMovie?>(null) }
    var contextInputState by remember(connectionId) {
        mutableStateOf(TvContextMenuInputState.Armed)
    }
    var contextRestoreMovieId by remember(connectionId) { mutableStateOf<VodMovieId?>(null) }
    var sortAnchorMovieId by remember(connectionId) { mutableStateOf<VodMovieId?>(null) }

    // Both fields are needed. The target decides which chip carries categoryRequester, and the
    // pending id starts the effect that scrolls to the chip and focuses it.
    fun requestCategoryFocus(id: VodCategoryId) {
        categoryFocusTargetId = id
        pendingCategoryFocusId = id
    }

    // The target decides which card carries movieRequester, and the pending id starts the effect
    // that scrolls to the card and focuses it.
    fun requestMovieFocus(id: VodMovieId) {
        movieFocusTargetId = id
        pendingMovieFocusId = id
    }

    fun closeContextMenu() {
        // The id is captured before contextMovie is cleared, so focus can return to the card that
        // opened the menu.
        contextRestoreMovieId = contextMovie?.id
        contextMovie = null
        contextInputState = TvContextMenuInputState.Armed
    }

    val loadedCategories = loaded.categories
    val categorySearchQuery = loaded.categorySearchQuery
    // The filter reruns only when the category list or the query changes.
    val visibleCategories = remember(loadedCategories, categorySearchQuery) {
        VodCategorySearch.filter(loaded.categories, loaded.categorySearchQuery)
    }
    val loadedMovies = loaded.movies
    // Only one chip carries categoryRequester. The helper picks it from the target and falls back
    // based on the selected category when the target is hidden.
    val visibleCategoryFocusId = MoviesVisibleFocus.category(
        categoryFocusTargetId,
        loaded.selectedCategoryId,
        visibleCategories,
    )?.id
    val visibleMovieFocusId = MoviesVisibleFocus.movie(movieFocusTargetId, loadedMovies)?.id
    val currentSortMode = loaded.sortMode

    // Keeps the movie that was focused before a sort change in view.
    LaunchedEffect(currentSortMode, loadedMovies) {
        // The anchor is consumed after a single run, whether or not a scroll was needed.
        val targetId = sortAnchorMovieId ?: return@LaunchedEffect
        val targetIndex = loadedMovies.indexOfFirst { it.id == targetId }
        // The grid only scrolls when the anchored movie is off screen, so a visible movie does not
        // jump to the top row.
        if (targetIndex >= 0 && movieGridState.layoutInfo.visibleItemsInfo.none {
                it.index == targetIndex
            }
        ) {
            movieGridState.scrollToItem(targetIndex)
        }
        sortAnchorMovieId = null
    }
    LaunchedEffect(pendingCategoryFocusId, visibleCategories) {
        val targetId = pendingCategoryFocusId ?: return@LaunchedEffect
        val focus = MoviesVisibleFocus.category(
            targetId,
            loaded.selectedCategoryId,
            visibleCategories,
        )
        // No category can take focus, for example because the filter hides all of them. Focus
        // falls back to the category search field and the request is dropped.
        if (focus == null) {
            pendingCategoryFocusId = null
            requestAfterComposition(categorySearchRequester)
            return@LaunchedEffect
        }
        // The helper substituted another category for the target, so the pending id is replaced
        // and the effect restarts with the substitute. The later checks compare against the
        // pending id and need it to match.
        if (focus.id != targetId) {
            requestCategoryFocus(focus.id)
            return@LaunchedEffect
        }
        if (categoryListState.layoutInfo.visibleItemsInfo.none {
                it.index == focus.index
            }
        ) {
            categoryListState.scrollToItem(focus.index)
        }
        // Waits until the target item is laid out before moving focus to it.
        snapshotFlow {
            categoryListState.layoutInfo.visibleItemsInfo.any {
                it.index == focus.index
            }
        }.first { it }
        // Visibility in the layout info alone does not end the wait; one more frame passes before
        // focus is requested on the item.
        withFrameNanos { }
        // The pending id or the category list may have changed while this coroutine was suspended,
        // so focus is only requested if the same id still sits at the same index. Otherwise the
        // pending id stays set and the effect runs again when its keys change.
        if (pendingCategoryFocusId == focus.id &&
            visibleCategories.getOrNull(focus.index)?.id == focus.id
        ) {
            categoryRequester.requestFocus()
            pendingCategoryFocusId = null
        }
    }
    LaunchedEffect(pendingMovieFocusId, loadedMovies) {
        val targetId = pendingMovieFocusId ?: return@LaunchedEffect
        val focus = MoviesVisibleFocus.movie(targetId, loadedMovies)
        // There is no movie to focus, so the title search field takes focus instead of an empty
        // grid.
        if (focus == null) {
            pendingMovieFocusId = null
            requestAfterComposition(titleSearchRequester)
            return@LaunchedEffect
        }
        // The helper returned a different movie than the one requested, so the request is
        // restarted with that movie's id.
        if (focus.id != targetId) {
            requestMovieFocus(focus.id)
            return@LaunchedEffect
        }
        if (movieGridState.layoutInfo.visibleItemsInfo.none {
                it.index == focus.index
            }
        ) {
            movieGridState.scrollToItem(focus.index)
        }
        snapshotFlow {
            movieGridState.layoutInfo.visibleItemsInfo.any {
                it.index == focus.index
            }
        }.first { it }
        withFrameNanos { }
        // The same re-check as for categories applies. The movie list or the pending id may have
        // changed during the waits above.
        if (pendingMovieFocusId == focus.id &&
            loadedMovies.getOrNull(focus.index)?.id == focus.id
        ) {
            movieRequester.requestFocus()
            pendingMovieFocusId = null
        }
    }
    // Restores scroll and focus from the snapshot when it belongs to the selected category.
    LaunchedEffect(connectionId, loaded.selectedCategoryId) {
        // The saved position only applies to the category it was taken in. onConsumeRestore runs
        // afterwards so the restore happens once.
        if (snapshot != null && snapshot.categoryId == loaded.selectedCategoryId) {
            // Stored indices and offsets are clamped to zero because scrollToItem needs
            // non-negative values.
            categoryListState.scrollToItem(
                snapshot.categoryIndex.coerceAtLeast(0),
                snapshot.categoryOffset.coerceAtLeast(0),
            )
            movieGridState.scrollToItem(
                snapshot.movieIndex.coerceAtLeast(0),
                snapshot.movieOffset.coerceAtLeast(0),
            )
            // The saved first-visible index is passed as a fallback position if the saved movie is
            // no longer in the list.
            val movieFocus = MoviesVisibleFocus.movie(
                snapshot.focusedMovieId,
                loadedMovies,
                snapshot.movieIndex,
            )
            if (movieFocus != null) {
                requestMovieFocus(movieFocus.id)
            } else {
                MoviesVisibleFocus.category(null, loaded.selectedCategoryId, visibleCategories)
                    ?.let { requestCategoryFocus(it.id) }
            }
            onConsumeRestore()
            return@LaunchedEffect
        }
        // Opening a category without a matching snapshot starts the grid at the top, and focus
        // goes to the selected category chip.
        movieGridState.scrollToItem(0)
        MoviesVisibleFocus.category(
            loaded.selectedCategoryId,
            loaded.selectedCategoryId,
            visibleCategories,
        )?.let { requestCategoryFocus(it.id) }
    }
    // Moves category focus when the focused category is filtered out.
    LaunchedEffect(visibleCategories, focusedCategoryId, focusZone) {
        if (focusZone == MoviesFocusZone.Category && focusedCategoryId != null) {
            if (visibleCategories.any { it.id == focusedCategoryId }) return@LaunchedEffect
            if (visibleCategories.isEmpty()) {
                requestAfterComposition(categorySearchRequester)
            } else {
                // If the focused category was one of the built-in Favorites, Continue watching or
                // Watched entries rather than a loaded category, All movies is preferred. In any
                // other case null is passed, so the helper picks a fallback from the selected
                // category.
                val preferredId = allMoviesCategory.id.takeIf {
                    loaded.categories.none { it.id == focusedCategoryId } &&
                        focusedCategoryId in setOf(
                            favoriteMoviesCategory.id,
                            continueWatchingCategory.id,
                            watchedMoviesCategory.id,
                        )
                }
                MoviesVisibleFocus.category(preferredId, loaded.selectedCategoryId, visibleCategories)
                    ?.let { requestCategoryFocus(it.id) }
            }
        }
    }
    // Moves movie focus when the focused movie is no longer in the list.
    LaunchedEffect(loadedMovies, focusedMovieId, focusZone) {
        if (focusZone == MoviesFocusZone.Movies && focusedMovieId != null) {
            if (loadedMovies.any { it.id == focusedMovieId }) return@LaunchedEffect
            // The last focused index keeps the position. For example, if the movie at index 7
            // leaves the list, focus goes to whatever the helper finds near index 7 instead of the
            // top.
            val focus = MoviesVisibleFocus.movie(null, loadedMovies, focusedMovieIndex)
            if (focus == null) {
                requestAfterComposition(titleSearchRequester)
            } else {
                requestMovieFocus(focus.id)
            }
        }
    }
    // Returns focus to the movie whose context menu was closed.
    LaunchedEffect(contextRestoreMovieId, loadedMovies) {
        val restoreId = contextRestoreMovieId ?: return@LaunchedEffect
        // The id is cleared before the lookup so each menu close restores focus only once.
        contextRestoreMovieId = null
        MoviesVisibleFocus.movie(restoreId, loadedMovies, focusedMovieIndex)
            ?.let { requestMovieFocus(it.id) }
    }

    // This handler only takes Back while no context menu is open and a search has text or a search
    // field holds focus. In every other case Back passes through to outer handlers.
    BackHandler(
        enabled = contextMovie == null && (
            loaded.searchQuery.isNotBlank() ||
                loaded.categorySearchQuery.isNotBlank() ||
                focusZone == MoviesFocusZone.CategorySearch ||
                focusZone == MoviesFocusZone.MovieSearch
            ),
    ) {
        // Each press clears one thing: the category filter first, then the title search, and only
        // then the field's focus.
        when {
            loaded.categorySearchQuery.isNotBlank() -> onSearchCategories("")
            loaded.searchQuery.isNotBlank() -> onSearch("")
            else -> focusManager.clearFocus()
        }
        // After Back, focus always returns to the category row.
        focusZone = MoviesFocusZone.Category
        MoviesVisibleFocus.category(focusedCategoryId, loaded.selectedCategoryId, visibleCategories)
            ?.let { requestCategoryFocus(it.id) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ForgeTvBackButton(
                    onBack,
                    Modifier
                        .focusRequester(backRequester)
                        .focusProperties {
                            right = headerFocusRequester(
                                catalogHeaderFocusDestination(
                                    CatalogHeaderFocusNode.Back,
                                    CatalogHeaderFocusDirection.Right,
                                    refreshEnabled,
                                )
                            )
                            down = headerFocusRequester(
                                catalogHeaderFocusDestination(
                                    CatalogHeaderFocusNode.Back,
                                    CatalogHeaderFocusDirection.Down,
                                    refreshEnabled,
                                )
                            )
                        },
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    Text(
                        text = stringResource(R.string.cs_movie_library).uppercase(),
                        style = ForgeTvTypography.eyebrow
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.nav_movies),
                            style = ForgeTvTypography.screenTitle
                        )
                        Text(
                            text = pluralStringResource(
                                R.plurals.cs_titles_connection,
                                loaded.movies.size,
                                loaded.movies.size,
                                loaded.connectionName
                            ),
                            style = ForgeTvTypography.metadata
                        )
                    }
                }
                ForgeTvCatalogSortButton(
                    loaded.sortMode,
                    sortRequester,
                    { mode ->
                        if (mode != loaded.sortMode) {
                            // The focused movie is preferred as the anchor. Without one, the movie
                            // in the first visible grid slot is used.
                            sortAnchorMovieId = focusedMovieId
                                ?: loadedMovies.getOrNull(movieGridState.firstVisibleItemIndex)?.id
                            onSort(mode)
                        }
                    },
                    Modifier.focusProperties {
                        left = headerFocusRequester(
                            catalogHeaderFocusDestination(
                                CatalogHeaderFocusNode.Sort,
                                CatalogHeaderFocusDirection.Left,
                                refreshEnabled,
                            )
                        )
                        right = headerFocusRequester(
                            catalogHeaderFocusDestination(
                                CatalogHeaderFocusNode.Sort,
                                CatalogHeaderFocusDirection.Right,
                                refreshEnabled,
                            )
                        )
                        down = headerFocusRequester(
                            catalogHeaderFocusDestination(
                                CatalogHeaderFocusNode.Sort,
                                CatalogHeaderFocusDirection.Down,
                                refreshEnabled,
                            )
                        )
                    },
                )
                ForgeTvButton(
                    stringResource(R.string.cs_refresh),
                    onRefresh,
                    Modifier
                        .focusRequester(refreshRequester)
                        .focusProperties {
                            left = headerFocusRequester(
                                catalogHeaderFocusDestination(
                                    CatalogHeaderFocusNode.Refresh,
                                    CatalogHeaderFocusDirection.Left,
                                    refreshEnabled,
                                )
                            )
                            down = headerFocusRequester(
                                catalogHeaderFocusDestination(
                                    CatalogHeaderFocusNode.Refresh,
                                    CatalogHeaderFocusDirection.Down,
                                    refreshEnabled,
                                )
                            )
                        },
                    refreshEnabled,
                    false,
                    true,
                    1f,
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }
            }
            Spacer(Modifier.height(5.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ForgeTvSearchField(
                    loaded.searchQuery,
                    onSearch,
                    stringResource(R.string.cs_search_movies),
                    "moviesSearch",
                    titleSearchRequester,
                    backRequester,
                    rightFocusRequester = categorySearchRequester,
                    onFocused = {
                        focusZone = MoviesFocusZone.MovieSearch
                        searchTarget = MoviesSearchTarget.Movies
                    },
                    onMoveDown = {
                        MoviesVisibleFocus.category(
                            focusedCategoryId,
                            loaded.selectedCategoryId,
                            visibleCategories,
                        )?.let { requestCategoryFocus(it.id) }
                    },
                    modifier = Modifier.weight(0.65f),
                )
                ForgeTvSearchField(
                    loaded.categorySearchQuery,
                    onSearchCategories,
                    stringResource(R.string.cs_filter_categories),
                    "categorySearch",
                    categorySearchRequester,
                    headerFocusRequester(
                        catalogHeaderFocusDestination(
                            CatalogHeaderFocusNode.CategorySearch,
                            CatalogHeaderFocusDirection.Up,
                            refreshEnabled,
                        )
                    ),
                    titleSearchRequester,
                    onFocused = {
                        focusZone = MoviesFocusZone.CategorySearch
                        searchTarget = MoviesSearchTarget.Categories
                    },
                    onMoveDown = {
                        MoviesVisibleFocus.category(
                            focusedCategoryId,
                            loaded.selectedCategoryId,
                            visibleCategories,
                        )?.let { requestCategoryFocus(it.id) }
                    },
                    modifier = Modifier.weight(0.35f),
                )
            }

            Spacer(Modifier.height(2.dp))
            if (visibleCategories.isEmpty()) {
                Text(
                    stringResource(R.string.cs_no_categories_match),
                    style = ForgeTvTypography.metadata
                )
            } else {
                LazyRow(
                    state = categoryListState,
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    items(visibleCategories, key = { it.id.value }) { category ->
                        FilterChip(
                            selected = category.id == loaded.selectedCategoryId,
                            onClick = {
                                if (category.id == loaded.selectedCategoryId) {
                                    // Clicking the selected category again does not reload. Focus
                                    // moves down into the grid, or to the title search when there
                                    // are no movies.
                                    scope.launch {
                                        requestAfterComposition(
                                            if (loadedMovies.isEmpty()) titleSearchRequester else movieRequester
                                        )
                                    }
                                } else {
                                    // Movie focus state is cleared so a movie id from the previous
                                    // category is not restored in the new list.
                                    focusedMovieId = null
                                    movieFocusTargetId = null
                                    pendingMovieFocusId = null
                                    requestCategoryFocus(category.id)
                                    onSelectCategory(category.id)
                                }
                            },
                            modifier = Modifier
                                .then(
                                    if (category.id == visibleCategoryFocusId) {
                                        Modifier.focusRequester(categoryRequester)
                                    } else {
                                        Modifier
                                    }
                                )
                                .focusProperties {
                                    // Up from a chip returns to whichever search field was focused
                                    // last.
                                    up = if (searchTarget == MoviesSearchTarget.Movies) {
                                        titleSearchRequester
                                    } else {
                                        categorySearchRequester
                                    }
                                    // Down goes to the focused card's requester, or to title
                                    // search when the grid is empty and no card holds
                                    // movieRequester.
                                    down = if (loadedMovies.isEmpty()) titleSearchRequester else movieRequester
                                }
                                .onFocusChanged { state ->
                                    if (state.isFocused) {
                                        focusZone = MoviesFocusZone.Category
                                        focusedCategoryId = category.id
                                    }
                                },
                        ) {
                            Text(category.name, style = ForgeTvTypography.metadata)
                        }
                    }
                }
            }
            if (loaded.resultsLimited) {
                Text(
                    stringResource(R.string.cs_results_limited),
                    style = ForgeTvTypography.metadata
                )
            }
            Spacer(Modifier.height(2.dp))

            if (loaded.loadingMovies) {
                // The loading indicator appears only after 150 ms, so fast loads do not flash it.
                ForgeTvLoadingState(
                    stringResource(R.string.cs_loading_movies),
                    context = ForgeTvLoadingContext.Movies,
                    delayMillis = 150L,
                    fillMaxSize = true,
                )
            } else if (loadedMovies.isEmpty()) {
                // A non-blank search query takes precedence over the category-specific empty
                // messages. The Watched category shows a title with no message.
                val (titleRes, messageRes) = when {
                    loaded.searchQuery.isNotBlank() ->
                        R.string.cs_no_results to R.string.cs_movies_empty_search
                    loaded.selectedCategoryId == favoriteMoviesCategory.id ->
                        R.string.cs_no_favorites_yet to R.string.cs_movies_empty_favorites
                    loaded.selectedCategoryId == continueWatchingCategory.id ->
                        R.string.cs_nothing_to_continue to R.string.cs_movies_empty_continue
                    loaded.selectedCategoryId == watchedMoviesCategory.id ->
                        R.string.cs_movies_no_watched to null
                    else ->
                        R.string.cs_movies_empty_title to R.string.cs_movies_empty_category
                }
                ForgeTvEmptyState(
                    stringResource(titleRes),
                    message = messageRes?.let { stringResource(it) },
                    fillMaxSize = true,
                )
            } else {
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // For example, 1000dp of width gives 1000 / 180 = 5.55, which truncates to 5
                    // columns. Widths under 180dp still get 1 column.
                    val columnCount = (maxWidth / 180.dp).toInt().coerceAtLeast(1)
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columnCount),
                        state = movieGridState,
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keys are movie ids, so item state and focus stay with a movie when
                        // sorting reorders the list.
                        itemsIndexed(loadedMovies, key = { _, movie -> movie.id.value }) { index, movie ->
                            Card(
                                onClick = {
                                    onOpenDetails(
                                        movie,
                                        MoviesCatalogSnapshot(
                                            categoryId = loaded.selectedCategoryId,
                                            categoryIndex = categoryListState.firstVisibleItemIndex,
                                            categoryOffset = categoryListState.firstVisibleItemScrollOffset,
                                            focusedMovieId = movie.id,
                                            movieIndex = movieGridState.firstVisibleItemIndex,
                                            movieOffset = movieGridState.firstVisibleItemScrollOffset,
                                        ),
                                    )
                                },
                                onLongClick = {
                                    contextInputState = TvContextMenuInputState.Armed
                                    contextMovie = movie
                                },
                                modifier = Modifier
                                    .then(
                                        if (movie.id == visibleMovieFocusId) {
                                            Modifier.focusRequester(movieRequester)
                                        } else {
                                            Modifier
                                        }
                                    )
                                    .onFocusChanged { state ->
                                        if (state.isFocused) {
                                            focusZone = MoviesFocusZone.Movies
                                            focusedMovieId = movie.id
                                            focusedMovieIndex = index
                                        }
                                    },
                            ) {
                                Text(movie.name, style = ForgeTvTypography.metadata)
                            }
                        }
                    }
                }
            }
        }
        contextMovie?.let { movie ->
            val movieUserState = loaded.movieUserStates[movie.id]
            // A movie with no recorded state is treated as unwatched.
            val movieWatchedState = loaded.movieWatchedStates[movie.id]
                ?: WatchedState.Unwatched
            MovieContextMenu(
                movie,
                movieUserState,
                movieWatchedState,
                contextInputState,
                {
                    onToggleFavorite(movie.id)
                    closeContextMenu()
                },
                {
                    // This action toggles: any state other than Watched marks the movie watched,
                    // and Watched marks it unwatched.
                    onSetWatched(
                        movie.id,
                        movieWatchedState != WatchedState.Watched,
                    )
                    closeContextMenu()
                },
                ::closeContextMenu,
            )
        }
    }
}
