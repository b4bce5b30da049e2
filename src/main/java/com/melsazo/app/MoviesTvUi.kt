/*
 * Renders the TV screens for browsing a movie catalog and for one movie's details, built with
 * Compose for TV. MoviesBrowser picks a layout from the MoviesScreen state. For a loaded catalog,
 * MoviesLoadedContent keeps focus and scroll state per connection in remembered MutableStates, and
 * several LaunchedEffects turn pending focus ids into the steps scroll, wait for layout, wait one
 * frame, request focus. Any focus request must first set a target id, which decides which chip or
 * card carries the shared FocusRequester, and then a pending id, which starts the matching effect.
 * A MoviesCatalogSnapshot carries scroll positions and the focused movie out to the details screen
 * and back. Category chips and poster cards pass center-key events through reduceTvCenterPress,
 * which tells a click apart from a long press that opens a context menu.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import android.view.ViewConfiguration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.FilterChip
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.melsazo.app.i18n.ForgeFormats
import com.melsazo.app.i18n.rememberForgeDuration
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressPolicy
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.preferences.vod.vodMovieWatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.MoviesVisibleFocus
import com.melsazo.app.shared.presentation.vod.VodCategorySearch
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.allMoviesCategory
import com.melsazo.app.shared.presentation.vod.continueWatchingCategory
import com.melsazo.app.shared.presentation.vod.favoriteMoviesCategory
import com.melsazo.app.shared.presentation.vod.watchedMoviesCategory
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// D-pad routing between the header controls, the two search fields, the category row and the grid.
// Moving up from the categories returns to whichever search field was used last.
fun moviesFocusDestination(
    from: MoviesFocusNode,
    direction: MoviesFocusDirection,
    lastSearch: MoviesSearchTarget? = null,
): MoviesFocusNode? = when (from to direction) {
    // The table is keyed on the (node, direction) pair. Any pair not listed, such as Refresh to
    // Right or Grid to Down, falls to the else branch and yields null. The header row runs Back,
    // Sort, Refresh from left to right, and Back sits above the movie search field.
    MoviesFocusNode.Back to MoviesFocusDirection.Right -> MoviesFocusNode.Sort
    MoviesFocusNode.Back to MoviesFocusDirection.Down -> MoviesFocusNode.MovieSearch
    MoviesFocusNode.Sort to MoviesFocusDirection.Left -> MoviesFocusNode.Back
    // Sort and Refresh both lead down to CategorySearch because, in the layout below, the narrower
    // category field sits on the right, under those two buttons.
    MoviesFocusNode.Sort to MoviesFocusDirection.Right -> MoviesFocusNode.Refresh
    MoviesFocusNode.Sort to MoviesFocusDirection.Down -> MoviesFocusNode.CategorySearch
    MoviesFocusNode.Refresh to MoviesFocusDirection.Left -> MoviesFocusNode.Sort
    MoviesFocusNode.Refresh to MoviesFocusDirection.Down -> MoviesFocusNode.CategorySearch
    // Going up is not the mirror of going down for every node. CategorySearch goes up to Sort and
    // never to Refresh, so the route stays the same whether or not Refresh is enabled.
    MoviesFocusNode.MovieSearch to MoviesFocusDirection.Up -> MoviesFocusNode.Back
    MoviesFocusNode.CategorySearch to MoviesFocusDirection.Up -> MoviesFocusNode.Sort
    MoviesFocusNode.MovieSearch to MoviesFocusDirection.Right -> MoviesFocusNode.CategorySearch
    MoviesFocusNode.CategorySearch to MoviesFocusDirection.Left -> MoviesFocusNode.MovieSearch
    // Both search fields drop into the same category row, which is why the way back up needs
    // lastSearch to know which field to return to.
    MoviesFocusNode.MovieSearch to MoviesFocusDirection.Down,
    MoviesFocusNode.CategorySearch to MoviesFocusDirection.Down -> MoviesFocusNode.Categories
    // A null lastSearch means neither search field has had focus yet, and it is treated the same
    // as Movies, so the default way up is the title search field.
    MoviesFocusNode.Categories to MoviesFocusDirection.Up -> when (lastSearch) {
        MoviesSearchTarget.Categories -> MoviesFocusNode.CategorySearch
        MoviesSearchTarget.Movies, null -> MoviesFocusNode.MovieSearch
    }
    // The grid only connects upward to the categories. Sideways moves inside the row or the grid
    // are not listed, so they return null and are left to default focus search.
    MoviesFocusNode.Categories to MoviesFocusDirection.Down -> MoviesFocusNode.Grid
    MoviesFocusNode.Grid to MoviesFocusDirection.Up -> MoviesFocusNode.Categories
    else -> null
}

/**
 * Derives its answer from the routing table so the two cannot disagree. Categories as lastFocused
 * gives CategorySearch and so returns Categories. Movies or null gives MovieSearch and so returns
 * Movies.
 */
fun moviesSearchTargetAboveCategories(lastFocused: MoviesSearchTarget?): MoviesSearchTarget =
    when (moviesFocusDestination(MoviesFocusNode.Categories, MoviesFocusDirection.Up, lastFocused)) {
        MoviesFocusNode.CategorySearch -> MoviesSearchTarget.Categories
        else -> MoviesSearchTarget.Movies
    }

/**
 * Picks one layout for each of the four MoviesScreen variants. Loading only receives back, Failure
 * is the only one that gets retry, and Empty and Failure put MoviesStatusHeader into their header
 * slot. Loaded passes every callback by position to MoviesLoadedContent, whose parameters are
 * renamed (restore becomes snapshot, select becomes onSelectCategory and so on), so the order of
 * arguments here must match that signature.
 */
@Composable
fun MoviesBrowser(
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
) {
    when (screen) {
        is MoviesScreen.Loading -> ForgeTvInitialLoadingState(ForgeTvLoadingContext.Movies, back)
        is MoviesScreen.Empty -> ForgeTvEmptyState(
            title = stringResource(R.string.cs_movies_empty_title),
            message = screen.message.localizedSharedMessage(),
        ) {
            // The empty and error states have no catalog, so they get only the short header with a
            // back button and the connection name.
            MoviesStatusHeader(
                connectionName = screen.connectionName,
                back = back,
            )
        }
        is MoviesScreen.Failure -> ForgeTvErrorState(
            title = stringResource(R.string.cs_movies_load_failed),
            message = screen.message.localizedSharedMessage(),
            onAction = retry,
        ) {
            MoviesStatusHeader(
                connectionName = screen.connectionName,
                back = back,
            )
        }
        is MoviesScreen.Loaded -> MoviesLoadedContent(
            screen,
            restore,
            consumeRestore,
            back,
            refresh,
            select,
            search,
            searchCategories,
            sort,
            toggleFavorite,
            setWatched,
            openDetails,
        )
    }
}

/**
 * A reduced header for the non-loaded states. It has no sort, refresh or title count, and the
 * connection line is left out when connectionName is null.
 */
@Composable
private fun MoviesStatusHeader(connectionName: String?, back: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(ForgeTvSpacing.small)) {
        ForgeTvBackButton(back)
        Text(stringResource(R.string.cs_movie_library).uppercase(Locale.ROOT), style = ForgeTvTypography.eyebrow)
        Text(stringResource(R.string.nav_movies), style = ForgeTvTypography.screenTitle)
        if (connectionName != null) {
            Text(connectionName, style = ForgeTvTypography.metadata)
        }
    }
}

/**
 * Holds all focus bookkeeping for the loaded catalog. Most state is remembered with connectionId
 * as key, so switching connections resets it. The snapshot, when one is given, seeds the first
 * scroll positions and the movie to focus. The focus effects further down then read and clear the
 * pending ids that the click, focus and back handlers set.
 */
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
    // Used only by the chip click handler, which has to suspend for a frame before moving focus
    // into the grid.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // rememberLazyListState reads its initial index and offset only when the state is first
    // created. After that, restoring position goes through the effect keyed on connectionId and
    // the selected category. Without a snapshot both lists start at item 0 with offset 0.
    val categoryListState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.categoryIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.categoryOffset ?: 0,
    )
    val movieGridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = snapshot?.movieIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.movieOffset ?: 0,
    )
    // At any moment only one chip carries categoryRequester and only one card carries
    // movieRequester: the item whose id equals visibleCategoryFocusId or visibleMovieFocusId.
    // Calling requestFocus therefore reaches whichever item currently holds the requester.
    val categoryRequester = remember { FocusRequester() }
    val movieRequester = remember { FocusRequester() }
    val titleSearchRequester = remember { FocusRequester() }
    val categorySearchRequester = remember { FocusRequester() }
    val backRequester = remember { FocusRequester() }
    val sortRequester = remember { FocusRequester() }
    val refreshRequester = remember { FocusRequester() }
    // Refresh is disabled while movies are loading. The flag is passed to every
    // catalogHeaderFocusDestination call, so header focus routing can take account of a Refresh
    // button that cannot be focused.
    val refreshEnabled = !loaded.loadingMovies

    // Maps a header focus destination to the requester of that header control.
    fun headerFocusRequester(node: CatalogHeaderFocusNode?): FocusRequester = when (node) {
        // Besides the four header nodes listed, the else branch sends null and every other value
        // to the title search field, so a routing answer of null still leads somewhere that can be
        // focused.
        CatalogHeaderFocusNode.Back -> backRequester
        CatalogHeaderFocusNode.Sort -> sortRequester
        CatalogHeaderFocusNode.Refresh -> refreshRequester
        CatalogHeaderFocusNode.CategorySearch -> categorySearchRequester
        else -> titleSearchRequester
    }

    // Every piece of state below is keyed on connectionId. A new connection therefore starts in
    // the Category zone with no focus targets, and only the movie ids are seeded from the
    // snapshot.
    val connectionId = loaded.connectionId
    // Records which area last reported focus. The "filtered out" effects and the BackHandler only
    // act when the zone matches their area.
    var focusZone by remember(connectionId) { mutableStateOf(MoviesFocusZone.Category) }
    // focusedCategoryId is what actually had focus, as reported by onFocusChanged.
    // categoryFocusTargetId picks the chip that carries the requester. pendingCategoryFocusId
    // starts the focus effect and is cleared once focus has landed.
    var focusedCategoryId by remember(connectionId) { mutableStateOf<VodCategoryId?>(null) }
    var categoryFocusTargetId by remember(connectionId) { mutableStateOf<VodCategoryId?>(null) }
    var pendingCategoryFocusId by remember(connectionId) { mutableStateOf<VodCategoryId?>(null) }
    // The movie ids follow the same three-way split as the category ids. Both the focused id and
    // the target id start at the snapshot's focused movie, so the right card holds the requester
    // before any effect runs.
    var focusedMovieId by remember(connectionId) {
        mutableStateOf<VodMovieId?>(snapshot?.focusedMovieId)
    }
    // The last focused grid index is kept so that, if the focused movie leaves the list,
    // MoviesVisibleFocus can pick a movie near the same position.
    var focusedMovieIndex by remember(connectionId) { mutableStateOf(snapshot?.movieIndex ?: 0) }
    var movieFocusTargetId by remember(connectionId) {
        mutableStateOf<VodMovieId?>(snapshot?.focusedMovieId)
    }
    var pendingMovieFocusId by remember(connectionId) { mutableStateOf<VodMovieId?>(null) }
    // Stays null until a search field gains focus. The chips' up route reads it to decide which
    // field to return to.
    var searchTarget by remember(connectionId) { mutableStateOf<MoviesSearchTarget?>(null) }
    // A non-null contextMovie means the context menu is showing for that movie. It also turns off
    // the BackHandler below while the menu is open.
    var contextMovie by remember(connectionId) { mutableStateOf<VodMovie?>(null) }
    // Passed to the menu as its initial input state. A long click through the center key sets
    // AwaitingOriginRelease just before opening the menu, and closing the menu resets it to Armed.
    var contextInputState by remember(connectionId) {
        mutableStateOf(TvContextMenuInputState.Armed)
    }
    // Set when the menu closes. The effect keyed on it puts focus back on that card and then
    // clears it.
    var contextRestoreMovieId by remember(connectionId) { mutableStateOf<VodMovieId?>(null) }
    // Set just before a sort change is sent out, and cleared by the sort effect after the grid has
    // been scrolled to keep that movie in view.
    var sortAnchorMovieId by remember(connectionId) { mutableStateOf<VodMovieId?>(null) }

    // Sets both ids in this order: the target moves the requester onto the chip on the next
    // composition, and the pending id starts the effect that scrolls and focuses it. If the same
    // id is already pending, writing it again does not change the effect's key, so the running
    // effect simply continues.
    fun requestCategoryFocus(id: VodCategoryId) {
        categoryFocusTargetId = id
        pendingCategoryFocusId = id
    }

    // Does the same for the grid. The target decides which card carries movieRequester, and the
    // pending id starts the grid focus effect.
    fun requestMovieFocus(id: VodMovieId) {
        movieFocusTargetId = id
        pendingMovieFocusId = id
    }

    // Reads the menu's movie before clearing it, so the restore effect knows which card to
    // refocus. Resetting the input state to Armed prepares the menu for its next opening.
    fun closeContextMenu() {
        contextRestoreMovieId = contextMovie?.id
        contextMovie = null
        contextInputState = TvContextMenuInputState.Armed
    }

    val loadedCategories = loaded.categories
    val categorySearchQuery = loaded.categorySearchQuery
    // The filtered category list is rebuilt only when the categories or the query change. Between
    // changes the same list instance is kept, which keeps the effects keyed on it from restarting.
    val visibleCategories = remember(loadedCategories, categorySearchQuery) {
        VodCategorySearch.filter(loaded.categories, loaded.categorySearchQuery)
    }
    val loadedMovies = loaded.movies
    // Resolves the requested target against the selected category and the filtered list. When
    // MoviesVisibleFocus returns null, no chip carries categoryRequester at all.
    val visibleCategoryFocusId = MoviesVisibleFocus.category(
        categoryFocusTargetId,
        loaded.selectedCategoryId,
        visibleCategories,
    )?.id
    // Resolves the movie target against the current list. If this comes out null, no card carries
    // movieRequester.
    val visibleMovieFocusId = MoviesVisibleFocus.movie(movieFocusTargetId, loadedMovies)?.id
    val currentSortMode = loaded.sortMode

    // Keeps the movie that was focused before a sort change in view.
    LaunchedEffect(currentSortMode, loadedMovies) {
        // Restarts whenever the sort mode or the list changes, but returns at once unless a sort
        // change has set an anchor. It scrolls only when the anchor's new index is off screen: if
        // the anchored movie moves from index 3 to 120, the grid jumps to 120, and if it is still
        // visible the grid stays put. An index of -1, meaning the movie is gone, skips the scroll,
        // and in every case that gets past the first line the anchor is then cleared.
        val targetId = sortAnchorMovieId ?: return@LaunchedEffect
        val targetIndex = loadedMovies.indexOfFirst { it.id == targetId }
        if (targetIndex >= 0 && movieGridState.layoutInfo.visibleItemsInfo.none {
                it.index == targetIndex
            }
        ) {
            movieGridState.scrollToItem(targetIndex)
        }
        sortAnchorMovieId = null
    }
    // Restarts when a new category id is pending or the filtered list changes while it waits. A
    // null resolution means there is no chip to focus, so the pending id is dropped and focus goes
    // to the category search field.
    LaunchedEffect(pendingCategoryFocusId, visibleCategories) {
        val targetId = pendingCategoryFocusId ?: return@LaunchedEffect
        val focus = MoviesVisibleFocus.category(
            targetId,
            loaded.selectedCategoryId,
            visibleCategories,
        )
        if (focus == null) {
            pendingCategoryFocusId = null
            requestAfterComposition(categorySearchRequester)
            return@LaunchedEffect
        }
        // The resolved chip differs from the one asked for, for example because the target was
        // filtered out. Re-requesting with the resolved id changes the effect's key, so the effect
        // starts over for that chip.
        if (focus.id != targetId) {
            requestCategoryFocus(focus.id)
            return@LaunchedEffect
        }
        // Scrolls only when the chip is not already on screen, so a visible chip keeps its current
        // scroll position.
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
        // The extra frame lets the chip that now carries categoryRequester attach it before
        // requestFocus is called.
        withFrameNanos { }
        // The id is checked again after the suspensions. Focus is moved only if this request is
        // still the pending one and the chip at that index still has the same id. Otherwise the
        // pending id is left for whatever replaced it.
        if (pendingCategoryFocusId == focus.id &&
            visibleCategories.getOrNull(focus.index)?.id == focus.id
        ) {
            categoryRequester.requestFocus()
            pendingCategoryFocusId = null
        }
    }
    // Runs the same sequence for the grid. If nothing can be focused, focus falls back to the
    // title search field, and a resolved id that differs from the request starts the effect over
    // with that id.
    LaunchedEffect(pendingMovieFocusId, loadedMovies) {
        val targetId = pendingMovieFocusId ?: return@LaunchedEffect
        val focus = MoviesVisibleFocus.movie(targetId, loadedMovies)
        if (focus == null) {
            pendingMovieFocusId = null
            requestAfterComposition(titleSearchRequester)
            return@LaunchedEffect
        }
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
        // Suspends until the grid's layout shows the target index as visible. This is needed
        // because scrollToItem can return before that item's card has been laid out.
        snapshotFlow {
            movieGridState.layoutInfo.visibleItemsInfo.any {
                it.index == focus.index
            }
        }.first { it }
        withFrameNanos { }
        // As with the categories, focus is moved only if this movie is still the pending target
        // and the card at that index still has that id after the waits.
        if (pendingMovieFocusId == focus.id &&
            loadedMovies.getOrNull(focus.index)?.id == focus.id
        ) {
            movieRequester.requestFocus()
            pendingMovieFocusId = null
        }
    }
    // Restores scroll and focus from the snapshot when it belongs to the selected category.
    LaunchedEffect(connectionId, loaded.selectedCategoryId) {
        // Applies the snapshot only when it was taken in the category now selected. Indices and
        // offsets are coerced to at least 0 before they are passed to scrollToItem.
        if (snapshot != null && snapshot.categoryId == loaded.selectedCategoryId) {
            categoryListState.scrollToItem(
                snapshot.categoryIndex.coerceAtLeast(0),
                snapshot.categoryOffset.coerceAtLeast(0),
            )
            movieGridState.scrollToItem(
                snapshot.movieIndex.coerceAtLeast(0),
                snapshot.movieOffset.coerceAtLeast(0),
            )
            // Looks for the snapshot's focused movie, with the snapshot's grid index as a position
            // hint. If no movie resolves, focus goes to the selected category chip instead.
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
            // Tells the caller the snapshot has been applied, and stops before the new-category
            // branch below can reset the grid.
            onConsumeRestore()
            return@LaunchedEffect
        }
        // Without a matching snapshot, for example after the user picks another category, the grid
        // goes back to the top and focus is aimed at the selected chip.
        movieGridState.scrollToItem(0)
        MoviesVisibleFocus.category(
            loaded.selectedCategoryId,
            loaded.selectedCategoryId,
            visibleCategories,
        )?.let { requestCategoryFocus(it.id) }
    }
    // Moves category focus when the focused category is filtered out.
    LaunchedEffect(visibleCategories, focusedCategoryId, focusZone) {
        // Acts only while the category row holds focus, so a change of filter made from a search
        // field does not pull focus back into the row.
        if (focusZone == MoviesFocusZone.Category && focusedCategoryId != null) {
            if (visibleCategories.any { it.id == focusedCategoryId }) return@LaunchedEffect
            // No category matches the filter, so there are no chips to focus, and focus goes to
            // the category search field.
            if (visibleCategories.isEmpty()) {
                requestAfterComposition(categorySearchRequester)
            } else {
                // All movies is preferred only when the lost chip was one of the three special
                // categories (Favorites, Continue watching, Watched) and is not a loaded category.
                // For example, filtering while Favorites has focus hides it, and focus moves to
                // All movies if that is still visible. Otherwise a null preference leaves the
                // choice to MoviesVisibleFocus.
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
        // Acts only while the grid has focus. When the focused movie leaves the list, its last
        // index picks a replacement: a card focused at index 7 that disappears hands focus to
        // whatever MoviesVisibleFocus resolves for index 7 in the new list.
        if (focusZone == MoviesFocusZone.Movies && focusedMovieId != null) {
            if (loadedMovies.any { it.id == focusedMovieId }) return@LaunchedEffect
            val focus = MoviesVisibleFocus.movie(null, loadedMovies, focusedMovieIndex)
            // If the list has no movie to focus, focus moves to the title search field.
            if (focus == null) {
                requestAfterComposition(titleSearchRequester)
            } else {
                requestMovieFocus(focus.id)
            }
        }
    }
    // Returns focus to the movie whose context menu was closed.
    LaunchedEffect(contextRestoreMovieId, loadedMovies) {
        // Clears the restore id before anything else, so a later change to the list does not
        // refocus that movie again.
        val restoreId = contextRestoreMovieId ?: return@LaunchedEffect
        contextRestoreMovieId = null
        MoviesVisibleFocus.movie(restoreId, loadedMovies, focusedMovieIndex)
            ?.let { requestMovieFocus(it.id) }
    }

    // Enabled only while no context menu is open and either a search query is set or a search
    // field has focus. Otherwise the back press goes to the next handler up, such as the screen's
    // own back navigation.
    BackHandler(
        enabled = contextMovie == null && (
            loaded.searchQuery.isNotBlank() ||
                loaded.categorySearchQuery.isNotBlank() ||
                focusZone == MoviesFocusZone.CategorySearch ||
                focusZone == MoviesFocusZone.MovieSearch
            ),
    ) {
        // Each press does one step: clear the category filter first, then the movie search, and
        // otherwise just drop focus. With both queries set, the first press clears the category
        // filter and the second clears the movie search.
        when {
            loaded.categorySearchQuery.isNotBlank() -> onSearchCategories("")
            loaded.searchQuery.isNotBlank() -> onSearch("")
            else -> focusManager.clearFocus()
        }
        // After any of the three steps, focus is sent back to the last focused chip, or to
        // whatever chip MoviesVisibleFocus picks instead.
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
            // The header row. Its focusProperties come from catalogHeaderFocusDestination, not
            // moviesFocusDestination, and each result is mapped to a requester through
            // headerFocusRequester.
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
                // A weight of 1 takes up the free width, which pushes the sort and refresh buttons
                // to the right end of the row.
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
                        // The plural form is chosen from the current list's size, and that size is
                        // also the first format argument, followed by the connection name.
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
                // Picking the mode already active does nothing. Otherwise the anchor is the last
                // focused movie, or the first visible grid item if no movie has had focus, and it
                // is recorded before onSort so the sort effect finds it when the new list arrives.
                ForgeTvCatalogSortButton(
                    loaded.sortMode,
                    sortRequester,
                    { mode ->
                        if (mode != loaded.sortMode) {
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
                // The refresh button gets refreshEnabled as its enabled flag, so it cannot be
                // pressed while movies are loading.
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
                // The title search field. Its left-hand requesters send up to Back and right to
                // the category field. Gaining focus records Movies as the search target, which the
                // chips' up route reads. Moving down goes through requestCategoryFocus, so the
                // chip is scrolled into view before it is focused.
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
                // The category filter field. Its up target comes from the header routing with the
                // refresh flag, and its side target is the title search field. On focus it records
                // Categories, so moving up from the chips returns here.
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
            // With no chips on screen, nothing carries categoryRequester. The effects above
            // account for this by sending focus to the category search field.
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
                    // Chips are keyed by category id, so each chip keeps its identity and focus
                    // state when the filter adds or removes others.
                    items(visibleCategories, key = { it.id.value }) { category ->
                        FilterChip(
                            selected = category.id == loaded.selectedCategoryId,
                            onClick = {
                                if (category.id == loaded.selectedCategoryId) {
                                    scope.launch {
                                        requestAfterComposition(
                                            if (loadedMovies.isEmpty()) titleSearchRequester else movieRequester
                                        )
                                    }
                                } else {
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
                                    // Up returns to the category field only if it was the last
                                    // search field used. Null or Movies goes to the title field,
                                    // which matches moviesSearchTargetAboveCategories.
                                    up = if (searchTarget != MoviesSearchTarget.Categories) {
                                        titleSearchRequester
                                    } else {
                                        categorySearchRequester
                                    }
                                    // Down falls back to the title search field when the list is
                                    // empty, because then no card carries movieRequester.
                                    down = if (loadedMovies.isEmpty()) titleSearchRequester else movieRequester
                                }
                                .onFocusChanged { state ->
                                    if (state.isFocused) {
                                        // Recording the chip here is what the "filtered out"
                                        // effect and the back handler later use as the preferred
                                        // category.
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
            // A notice is shown when the loaded list is flagged as limited.
            if (loaded.resultsLimited) {
                Text(
                    stringResource(R.string.cs_results_limited),
                    style = ForgeTvTypography.metadata
                )
            }
            Spacer(Modifier.height(2.dp))

            // The loading indicator is asked to appear only after 150 ms, so short loads do not
            // flash it.
            if (loaded.loadingMovies) {
                ForgeTvLoadingState(
                    stringResource(R.string.cs_loading_movies),
                    context = ForgeTvLoadingContext.Movies,
                    showAfterMillis = 150L,
                    modifier = Modifier.fillMaxSize(),
                )
            } else if (loadedMovies.isEmpty()) {
                // A search query wins over the category when choosing the message. Favorites with
                // a query that matches nothing shows "no results", not "no favorites". The Watched
                // category has no message line at all.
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
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // The grid fits as many 180 dp columns as the width allows, with a minimum of
                    // one. For example, 1000 dp gives 5 columns, and 150 dp gives 0, which becomes
                    // 1.
                    val columnCount = (maxWidth / 180.dp).toInt().coerceAtLeast(1)
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columnCount),
                        state = movieGridState,
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Cards are keyed by movie id, so a re-sort moves existing cards instead
                        // of recreating them, and the index passed in is the card's position in
                        // the current list.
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
                                    contextInputState = TvContextMenuInputState.AwaitingOriginRelease
                                    contextMovie = movie
                                },
                                modifier = Modifier
                                    .then(
                                        if (movie.id == visibleMovieFocusId) {
                                            // Only the card matching visibleMovieFocusId carries
                                            // movieRequester, which is the card the movie focus
                                            // effect waits for and focuses.
                                            Modifier.focusRequester(movieRequester)
                                        } else {
                                            Modifier
                                        }
                                    )
                                    .onFocusChanged { state ->
                                        if (state.isFocused) {
                                            // The index is stored together with the id so that a
                                            // neighbour can be chosen if this movie later
                                            // disappears.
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
        // The menu is drawn after the column inside the same Box, so it covers the catalog. A
        // movie with no watched entry counts as Unwatched.
        contextMovie?.let { movie ->
            val movieUserState = loaded.movieUserStates[movie.id]
            val movieWatchedState = loaded.movieWatchedStates[movie.id]
                ?: WatchedState.Unwatched
            MovieContextMenu(
                movie,
                movieUserState,
                movieWatchedState,
                contextInputState,
                {
                    // Each action runs its callback and then closes the menu, which records the
                    // movie so focus returns to its card.
                    onToggleFavorite(movie.id)
                    closeContextMenu()
                },
                {
                    // The new flag is the opposite of Watched: a Watched movie is set to false,
                    // and an InProgress or Unwatched one is set to true.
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

// Lays out the loaded movie details screen for TV: the poster, the title with the favorite and
// watched actions, the metadata, the plot, the playback buttons and the credit lines.
@Composable
private fun LoadedMovieDetails(
    loaded: VodMovieDetailsScreen.Loaded,
    canPlay: Boolean,
    play: (VodPlaybackStart) -> Unit,
    playFocus: FocusRequester,
    backFocus: FocusRequester,
    favoriteFocus: FocusRequester,
    watchedFocus: FocusRequester,
    toggleFavorite: () -> Unit,
    toggleWatched: () -> Unit,
) {
    // The details object supplies all the text and images below, while the playback progress and
    // user state come from the screen state.
    val details = loaded.details
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Below 900 dp of width the poster shrinks from 178 dp to 148 dp. The layout is otherwise
        // the same.
        val compact = maxWidth < 900.dp
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The poster keeps a 2:3 shape and is clipped and bordered with the same large rounded
            // shape.
            ForgeRemoteImage(
                url = details.posterUrl,
                contentDescription = stringResource(R.string.cs_poster_for, details.title),
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .width(if (compact) 148.dp else 178.dp)
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(ForgeTvShapes.large))
                    .border(1.dp, ForgeTvColors.borderStrong, RoundedCornerShape(ForgeTvShapes.large)),
            )
            Column(
                modifier = Modifier.weight(1f).widthIn(max = 720.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.cs_movie_eyebrow).uppercase(Locale.ROOT), style = ForgeTvTypography.eyebrow)
                // The watched state is worked out from both the playback progress and the stored
                // user state. The watched button's label, icon and tint all follow it.
                val watchedState = vodMovieWatchedState(
                    progress = loaded.playbackProgress,
                    userState = loaded.movieUserState,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = details.title,
                        modifier = Modifier.weight(1f),
                        style = ForgeTvTypography.detailTitle,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A movie counts as a favorite only when a user state exists and its favorite
                    // flag is true.
                    val isFavorite = loaded.movieUserState?.favorite == true
                    // The favorite button routes up to Back and right to the watched button. It
                    // routes down to the play button only when playback is allowed; otherwise it
                    // uses FocusRequester.Default, which leaves the move to the normal focus
                    // search.
                    ForgeTvIconButton(
                        contentDescription = if (isFavorite) {
                            stringResource(R.string.cin_details_remove_favorite)
                        } else {
                            stringResource(R.string.cin_details_add_favorite)
                        },
                        onClick = toggleFavorite,
                        modifier = Modifier.focusRequester(favoriteFocus)
                            .focusProperties { up = backFocus; right = watchedFocus; down = if (canPlay) playFocus else FocusRequester.Default },
                        tint = if (isFavorite) ForgeTvColors.favorite else ForgeTvColors.textPrimary,
                        icon = { Text("♥") },
                    )
                    // The watched button shows one glyph for each of the three states and flips
                    // its label between marking the movie watched and unwatched.
                    ForgeTvIconButton(
                        contentDescription = if (watchedState == WatchedState.Watched) {
                            stringResource(R.string.cin_details_mark_unwatched)
                        } else {
                            stringResource(R.string.cin_details_mark_watched)
                        },
                        onClick = toggleWatched,
                        modifier = Modifier.focusRequester(watchedFocus)
                            .focusProperties { up = backFocus; left = favoriteFocus; down = if (canPlay) playFocus else FocusRequester.Default },
                        tint = watchedState.forgeTvColor(),
                        icon = {
                            Text(
                                when (watchedState) {
                                    WatchedState.Watched -> "✓"
                                    WatchedState.InProgress -> "▶"
                                    WatchedState.Unwatched -> "○"
                                },
                            )
                        },
                    )
                }
                // The metadata line is left out entirely when none of its parts is present.
                val meta = details.tvMetadata(rememberForgeDuration())
                if (meta.isNotEmpty()) Text(meta, color = ForgeTvColors.textSecondary, fontSize = 15.sp)
                // If the movie has no plot, a stock "no description" string is shown, cut off
                // after five lines.
                Text(
                    text = details.plot ?: stringResource(R.string.cs_no_description),
                    style = ForgeTvTypography.body,
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // movieDetailsPlaybackUi turns the saved progress into either a Resume choice
                    // that carries a position or a plain Play.
                    val playbackUi = movieDetailsPlaybackUi(loaded.playbackProgress)
                    when (playbackUi) {
                        is MovieDetailsPlaybackUi.Resume -> {
                            // The resume lambda is remembered with play and playbackUi as keys, so
                            // the same lambda is reused until either changes. The label shows the
                            // position through formatTvPlaybackPosition. Only this button carries
                            // playFocus, and its up route goes to the favorite button.
                            ForgeTvButton(
                                text = stringResource(
                                    R.string.cs_resume_at,
                                    formatTvPlaybackPosition(playbackUi.positionMs),
                                ),
                                onClick = remember(play, playbackUi) {
                                    { play(VodPlaybackStart.Resume(playbackUi.positionMs)) }
                                },
                                modifier = Modifier.focusRequester(playFocus)
                                    .focusProperties { up = favoriteFocus },
                                enabled = canPlay,
                            )
                            // The start-from-the-beginning button has no requester or custom
                            // routing, so it is reached by default focus movement from the resume
                            // button.
                            ForgeTvButton(
                                text = stringResource(R.string.cs_start_beginning),
                                onClick = remember(play) { { play(VodPlaybackStart.Beginning) } },
                                enabled = canPlay,
                                primary = false,
                            )
                        }

                        MovieDetailsPlaybackUi.Play -> {
                            // When there is no position to resume from, a single Play button
                            // starts from the beginning and carries playFocus instead.
                            ForgeTvButton(
                                text = stringResource(R.string.cs_play),
                                onClick = remember(play) { { play(VodPlaybackStart.Beginning) } },
                                modifier = Modifier.focusRequester(playFocus)
                                    .focusProperties { up = favoriteFocus },
                                enabled = canPlay,
                            )
                        }
                    }
                }
                // The director and cast lines appear only when the value is present. Each is cut
                // to one line.
                listOfNotNull(
                    details.director?.let { stringResource(R.string.cs_director_line, it) },
                    details.cast?.let { stringResource(R.string.cs_cast_line, it) },
                ).forEach { Text(it, style = ForgeTvTypography.metadata, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

/**
 * These helpers read and write single MutableState holders, so the state-passing functions below
 * can work on focus and menu state outside a composable.
 */
private fun focusZone(state: MutableState<MoviesFocusZone>): MoviesFocusZone = state.value

internal fun lastFocusedCategoryId(state: MutableState<VodCategoryId?>): VodCategoryId? = state.value

internal fun setLastFocusedCategoryId(state: MutableState<VodCategoryId?>, categoryId: VodCategoryId?) {
    state.value = categoryId
}

private fun categoryFocusRequestId(state: MutableState<VodCategoryId?>): VodCategoryId? = state.value

internal fun setCategoryFocusRequestId(state: MutableState<VodCategoryId?>, categoryId: VodCategoryId?) {
    state.value = categoryId
}

private fun categoryScrollRequestId(state: MutableState<VodCategoryId?>): VodCategoryId? = state.value

internal fun setCategoryScrollRequestId(state: MutableState<VodCategoryId?>, categoryId: VodCategoryId?) {
    state.value = categoryId
}

internal fun lastFocusedMovieId(state: MutableState<VodMovieId?>): VodMovieId? = state.value

internal fun setLastFocusedMovieId(state: MutableState<VodMovieId?>, movieId: VodMovieId?) {
    state.value = movieId
}

private fun focusedMovieIndex(state: MutableState<Int>): Int = state.value

internal fun setFocusedMovieIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

private fun movieFocusRequestId(state: MutableState<VodMovieId?>): VodMovieId? = state.value

internal fun setMovieFocusRequestId(state: MutableState<VodMovieId?>, movieId: VodMovieId?) {
    state.value = movieId
}

private fun movieScrollRequestId(state: MutableState<VodMovieId?>): VodMovieId? = state.value

internal fun setMovieScrollRequestId(state: MutableState<VodMovieId?>, movieId: VodMovieId?) {
    state.value = movieId
}

internal fun searchTarget(state: MutableState<MoviesSearchTarget>): MoviesSearchTarget = state.value

private fun selectedMovie(state: MutableState<VodMovie?>): VodMovie? = state.value

private fun contextMenuInputState(state: MutableState<TvContextMenuInputState>): TvContextMenuInputState =
    state.value

private fun contextMenuReturnMovieId(state: MutableState<VodMovieId?>): VodMovieId? = state.value

private fun setContextMenuReturnMovieId(state: MutableState<VodMovieId?>, movieId: VodMovieId?) {
    state.value = movieId
}

private fun sortReturnMovieId(state: MutableState<VodMovieId?>): VodMovieId? = state.value

private fun setSortReturnMovieId(state: MutableState<VodMovieId?>, movieId: VodMovieId?) {
    state.value = movieId
}

/**
 * Writes the same category id into the focus-request state and then the scroll-request state. A
 * null id clears both.
 */
internal fun requestCategoryFocus(
    categoryFocusRequestIdState: MutableState<VodCategoryId?>,
    categoryScrollRequestIdState: MutableState<VodCategoryId?>,
    categoryId: VodCategoryId?,
) {
    setCategoryFocusRequestId(categoryFocusRequestIdState, categoryId)
    setCategoryScrollRequestId(categoryScrollRequestIdState, categoryId)
}

/**
 * Does the same for movies: one id written to both the focus-request state and the scroll-request
 * state, with null clearing both.
 */
internal fun requestMovieFocus(
    movieFocusRequestIdState: MutableState<VodMovieId?>,
    movieScrollRequestIdState: MutableState<VodMovieId?>,
    movieId: VodMovieId?,
) {
    setMovieFocusRequestId(movieFocusRequestIdState, movieId)
    setMovieScrollRequestId(movieScrollRequestIdState, movieId)
}

/**
 * The order matters: the selected movie's id is read into the return state before the selection is
 * cleared, and then the input state is reset to Armed.
 */
private fun closeContextMenu(
    selectedMovieState: MutableState<VodMovie?>,
    contextMenuReturnMovieIdState: MutableState<VodMovieId?>,
    menuInputState: MutableState<TvContextMenuInputState>,
) {
    setContextMenuReturnMovieId(contextMenuReturnMovieIdState, selectedMovie(selectedMovieState)?.id)
    selectedMovieState.setMovie(null)
    menuInputState.setContextMenuInput(TvContextMenuInputState.Armed)
}

// Back clears an active search first; otherwise focus returns to the category list.
private fun onBackPressed(
    loaded: MoviesScreen.Loaded,
    onCategorySearchChanged: (String) -> Unit,
    onSearchChanged: (String) -> Unit,
    focusManager: FocusManager,
    visibleCategories: List<VodCategory>,
    focusZoneState: MutableState<MoviesFocusZone>,
    lastFocusedCategoryIdState: MutableState<VodCategoryId?>,
    categoryFocusRequestIdState: MutableState<VodCategoryId?>,
    categoryScrollRequestIdState: MutableState<VodCategoryId?>,
) {
    when {
        // The search field that currently has focus is cleared first. With both queries set and
        // focus in the movie search, the movie query is cleared before the category filter. Only
        // when the focused field has no query do the general branches run, category filter first.
        focusZone(focusZoneState) == MoviesFocusZone.CategorySearch &&
            loaded.categorySearchQuery.isNotBlank() -> {
            onCategorySearchChanged("")
        }

        focusZone(focusZoneState) == MoviesFocusZone.MovieSearch &&
            loaded.searchQuery.isNotBlank() -> {
            onSearchChanged("")
        }

        loaded.categorySearchQuery.isNotBlank() -> {
            onCategorySearchChanged("")
        }

        loaded.searchQuery.isNotBlank() -> {
            onSearchChanged("")
        }

        else -> {
            // With both queries empty, focus is force-cleared and the last focused chip, or
            // MoviesVisibleFocus's pick instead of it, is requested again through both request
            // states.
            focusManager.clearFocus(force = true)

            MoviesVisibleFocus
                .category(
                    preferredId = lastFocusedCategoryId(lastFocusedCategoryIdState),
                    selectedId = loaded.selectedCategoryId,
                    visibleCategories = visibleCategories,
                )
                ?.let { focus ->
                    requestCategoryFocus(categoryFocusRequestIdState, categoryScrollRequestIdState, focus.id)
                }
        }
    }
}

// Remembers which movie to bring back into focus once the grid has been re-sorted.
private fun onSortModeSelected(
    loaded: MoviesScreen.Loaded,
    visibleMovies: List<VodMovie>,
    gridState: LazyGridState,
    onSortModeChanged: (CatalogSortMode) -> Unit,
    lastFocusedMovieIdState: MutableState<VodMovieId?>,
    sortReturnMovieIdState: MutableState<VodMovieId?>,
    mode: CatalogSortMode,
) {
    // Choosing the mode already active changes nothing and does not set an anchor.
    if (mode == loaded.sortMode) return

    // The anchor is the last focused movie, or the first visible item of the given list when no
    // movie has had focus. It is stored before the sort callback runs.
    val focusId = lastFocusedMovieId(lastFocusedMovieIdState)
        ?: visibleMovies.getOrNull(gridState.firstVisibleItemIndex)?.id

    setSortReturnMovieId(sortReturnMovieIdState, focusId)
    onSortModeChanged(mode)
}

/**
 * Resolves the last focused category against the selected one and the filtered list, and requests
 * focus for the result. If nothing resolves, nothing is requested.
 */
private fun restoreCategoryFocus(
    loaded: MoviesScreen.Loaded,
    visibleCategories: List<VodCategory>,
    lastFocusedCategoryIdState: MutableState<VodCategoryId?>,
    categoryFocusRequestIdState: MutableState<VodCategoryId?>,
    categoryScrollRequestIdState: MutableState<VodCategoryId?>,
) {
    MoviesVisibleFocus
        .category(
            preferredId = lastFocusedCategoryId(lastFocusedCategoryIdState),
            selectedId = loaded.selectedCategoryId,
            visibleCategories = visibleCategories,
        )
        ?.let { focus ->
            requestCategoryFocus(categoryFocusRequestIdState, categoryScrollRequestIdState, focus.id)
        }
}

/**
 * Resolves and requests category focus in the same way, from the last focused id, the selected id
 * and the visible list.
 */
private fun restoreCategoryFocusOnRefresh(
    loaded: MoviesScreen.Loaded,
    visibleCategories: List<VodCategory>,
    lastFocusedCategoryIdState: MutableState<VodCategoryId?>,
    categoryFocusRequestIdState: MutableState<VodCategoryId?>,
    categoryScrollRequestIdState: MutableState<VodCategoryId?>,
) {
    MoviesVisibleFocus
        .category(
            preferredId = lastFocusedCategoryId(lastFocusedCategoryIdState),
            selectedId = loaded.selectedCategoryId,
            visibleCategories = visibleCategories,
        )
        ?.let { focus ->
            requestCategoryFocus(categoryFocusRequestIdState, categoryScrollRequestIdState, focus.id)
        }
}

/**
 * Opens the details first, then closes the menu, which also stores the movie as the one to return
 * focus to.
 */
private fun onMovieClick(
    openMovieDetails: (VodMovieId) -> Unit,
    movie: VodMovie,
    selectedMovieState: MutableState<VodMovie?>,
    contextMenuReturnMovieIdState: MutableState<VodMovieId?>,
    menuInputState: MutableState<TvContextMenuInputState>,
) {
    openMovieDetails(movie.id)
    closeContextMenu(selectedMovieState, contextMenuReturnMovieIdState, menuInputState)
}

/**
 * Sends the opposite of the current Watched flag, then closes the menu through the same state
 * reset.
 */
private fun onWatchedToggled(
    onToggleWatchedState: (VodMovieId, Boolean) -> Unit,
    movie: VodMovie,
    currentWatchedState: WatchedState,
    selectedMovieState: MutableState<VodMovie?>,
    contextMenuReturnMovieIdState: MutableState<VodMovieId?>,
    menuInputState: MutableState<TvContextMenuInputState>,
) {
    onToggleWatchedState(
        movie.id,
        currentWatchedState != WatchedState.Watched,
    )
    closeContextMenu(selectedMovieState, contextMenuReturnMovieIdState, menuInputState)
}

/**
 * The two menu entries take their labels from movieContextLabels, which works from the favorite
 * flag and the watched state. The heart is filled and tinted only for favorites, the eye is drawn
 * closed only for Unwatched, and focusKey ties the menu's focus to this movie's id.
 */
@Composable
private fun MovieContextMenu(
    movie: VodMovie,
    userState: VodMovieUserState?,
    watchedState: WatchedState,
    inputState: TvContextMenuInputState,
    onToggleFavorite: () -> Unit,
    onToggleWatched: () -> Unit,
    onDismiss: () -> Unit,
) {
    val labels = movieContextLabels(
        isFavorite = userState?.favorite == true,
        watchedState = watchedState,
    )
    ForgeTvContextMenu(
        title = stringResource(R.string.cs_movie_actions).uppercase(),
        subtitle = movie.name,
        focusKey = movie.id,
        initialInputState = inputState,
        onDismiss = onDismiss,
        actions = listOf(
            ForgeTvContextMenuAction(
                label = stringResource(labels.favorite),
                onClick = onToggleFavorite,
                icon = {
                    ForgeTvHeartIcon(
                        filled = userState?.favorite == true,
                        tint = if (userState?.favorite == true) ForgeTvColors.favorite else ForgeTvColors.textPrimary,
                    )
                },
            ),
            ForgeTvContextMenuAction(
                label = stringResource(labels.watched),
                onClick = onToggleWatched,
                icon = {
                    ForgeTvEyeIcon(
                        closed = watchedState == WatchedState.Unwatched,
                        tint = watchedState.forgeTvColor(),
                    )
                },
            ),
        ),
    )
}

/**
 * A chip drawn by hand that grows slightly when focused and can carry a status colour. When a
 * long-press handler is given, center-key presses go through the press reducer so a held key opens
 * the context menu instead of clicking.
 */
@Composable
internal fun ForgeTvCategoryChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    statusColor: Color? = null,
    longClickLabel: String = stringResource(R.string.cs_category_actions),
    onLongClick: ((TvContextMenuInputState) -> Unit)? = null,
) {
    var focused by remember { mutableStateOf(false) }
    // This is the reducer state for one press. It is reset whenever the chip loses focus, so a
    // press that began elsewhere cannot finish here.
    var centerPressState by remember { mutableStateOf(TvCenterPressState()) }
    // Feeds a center-key event into the press reducer and runs the resulting action.
    fun dispatchCenterPress(event: TvCenterPressEvent) {
        // The reducer returns both a new state and an action. The state is stored before the
        // action runs, so a callback that reads it sees the updated value.
        val result = reduceTvCenterPress(centerPressState, event)
        centerPressState = result.state
        when (result.action) {
            TvCenterPressAction.Click -> onClick()
            // A long press from the key passes AwaitingOriginRelease, because the center key is
            // still held when the menu opens.
            TvCenterPressAction.LongClick -> onLongClick?.invoke(TvContextMenuInputState.AwaitingOriginRelease)
            TvCenterPressAction.LongClickReleased, TvCenterPressAction.None -> Unit
        }
    }
    // A status colour is tinted by selection, with alpha 0.22 when selected and 0.13 when not.
    // Without one, the chip uses accentSoft or surfaceRaised.
    val containerColor = statusColor?.copy(alpha = if (selected) 0.22f else 0.13f)
        ?: if (selected) ForgeTvColors.accentSoft else ForgeTvColors.surfaceRaised
    Box(
        modifier = modifier
            .onFocusChanged {
                focused = it.isFocused
                if (!it.hasFocus) centerPressState = TvCenterPressState()
            }
            .graphicsLayer {
                scaleX = if (focused) 1.015f else 1f
                scaleY = if (focused) 1.015f else 1f
            }
            .clip(RoundedCornerShape(ForgeTvShapes.small))
            .background(containerColor)
            .border(
                if (focused) 2.dp else 1.dp,
                when {
                    focused -> ForgeTvColors.accent
                    statusColor != null -> statusColor.copy(alpha = 0.78f)
                    selected -> ForgeTvColors.accentStrong
                    else -> ForgeTvColors.border
                },
                RoundedCornerShape(ForgeTvShapes.small),
            )
            .then(
                if (onLongClick == null) Modifier
                else Modifier
                    .semantics {
                    // The accessibility long-press action passes Armed, since no physical key is
                    // being held.
                    onLongClick(longClickLabel) {
                        onLongClick.invoke(TvContextMenuInputState.Armed)
                        true
                    }
                }
                    .onPreviewKeyEvent { event ->
                        if (!event.isTvCenterKey()) return@onPreviewKeyEvent false
                        val keyEvent = event.nativeKeyEvent
                        when (keyEvent.action) {
                            AndroidKeyEvent.ACTION_DOWN -> {
                                // The first down event starts a press, and auto-repeated downs
                                // while the key is held report a long press.
                                if (keyEvent.repeatCount == 0) dispatchCenterPress(TvCenterPressEvent.Down)
                                else dispatchCenterPress(TvCenterPressEvent.LongDown)
                            }
                            AndroidKeyEvent.ACTION_UP -> {
                                // If the key was held at least the system long-press timeout when
                                // released, a LongDown is sent before Up, so a long hold is
                                // recognised even when no repeat events arrived.
                                if ((keyEvent.eventTime - keyEvent.downTime) >= ViewConfiguration.getLongPressTimeout()) {
                                    dispatchCenterPress(TvCenterPressEvent.LongDown)
                                }
                                dispatchCenterPress(TvCenterPressEvent.Up)
                            }
                            else -> dispatchCenterPress(TvCenterPressEvent.Cancel)
                        }
                        // Every center-key event is consumed here, in the preview pass, so the
                        // clickable below does not also fire for the key. Clicks from the key come
                        // only from the reducer's Click action.
                        true
                    },
            )
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label takes the status colour when there is one, and turns semibold when the chip is
        // selected.
        Text(
            text = text,
            color = statusColor ?: ForgeTvColors.textPrimary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// Adds long-press semantics and centre-key handling; without a long-press handler nothing is added.
private fun Modifier.tvCenterItemInput(
    onClick: () -> Unit,
    onLongClick: ((TvContextMenuInputState) -> Unit)?,
    centerPress: MutableState<TvCenterPressState>,
    longClickLabel: String?,
): Modifier {
    // Returns the receiver unchanged when there is no long-press handler, so plain cards get
    // neither the semantics action nor the key interception.
    if (onLongClick == null) return this
    return this
        .semantics { onLongClick(label = longClickLabel, action = { onLongClick(TvContextMenuInputState.Armed); true }) }
        .onPreviewKeyEvent { event ->
            if (!event.isTvCenterKey()) return@onPreviewKeyEvent false
            val native = event.nativeKeyEvent
            when (native.action) {
                // The same down, repeat and up rules as the category chip apply, but the press
                // state lives in a MutableState handed in by the caller.
                android.view.KeyEvent.ACTION_DOWN -> if (native.repeatCount == 0) {
                    dispatch(onClick, onLongClick, centerPress, TvCenterPressEvent.Down)
                } else {
                    dispatch(onClick, onLongClick, centerPress, TvCenterPressEvent.LongDown)
                }
                android.view.KeyEvent.ACTION_UP -> {
                    // A release after at least the long-press timeout is reported as LongDown then
                    // Up, in that order, which is the same sequence the chip uses.
                    if (native.eventTime - native.downTime >= ViewConfiguration.getLongPressTimeout()) {
                        dispatch(onClick, onLongClick, centerPress, TvCenterPressEvent.LongDown)
                    }
                    dispatch(onClick, onLongClick, centerPress, TvCenterPressEvent.Up)
                }
                else -> dispatch(onClick, onLongClick, centerPress, TvCenterPressEvent.Cancel)
            }
            // Center-key events are consumed so that the following clickable does not react to
            // them a second time.
            true
        }
}

/**
 * Runs one event through the reducer, stores the new state in the holder, and then calls the click
 * or long-click callback that matches the action.
 */
private fun dispatch(
    onClick: () -> Unit,
    onLongClick: ((TvContextMenuInputState) -> Unit)?,
    centerPress: MutableState<TvCenterPressState>,
    event: TvCenterPressEvent,
) {
    val result = reduceTvCenterPress(centerPress.value, event)
    centerPress.value = result.state
    when (result.action) {
        TvCenterPressAction.LongClick -> onLongClick?.invoke(TvContextMenuInputState.AwaitingOriginRelease)
        TvCenterPressAction.Click -> onClick()
        TvCenterPressAction.LongClickReleased, TvCenterPressAction.None -> Unit
    }
}

/**
 * A poster tile with a 2:3 image, state badges in the top-right corner, and the title with year
 * and rating over a bottom gradient. Focus scaling and the border work as on the category chip.
 */
@Composable
internal fun ForgeTvPosterCard(
    title: String,
    imageUrl: String?,
    year: Int?,
    rating: String?,
    posterBadges: PosterBadgeState = PosterBadgeState(),
    onClick: () -> Unit,
    longClickLabel: String? = stringResource(R.string.cs_movie_actions),
    onLongClick: ((TvContextMenuInputState) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // The press state is held in a MutableState so that tvCenterItemInput and dispatch can update
    // it from outside this function.
    val centerPress = remember { mutableStateOf(TvCenterPressState()) }
    val focusAndMotionModifier = modifier
        .onFocusChanged {
            focused = it.isFocused
            // Losing focus resets the press, so a key held while focus moves away cannot later
            // complete a click or long press here.
            if (!it.hasFocus) centerPress.value = TvCenterPressState()
        }
        .graphicsLayer {
            val scale = if (focused) 1.015f else 1f
            scaleX = scale
            scaleY = scale
        }
        .clip(RoundedCornerShape(ForgeTvShapes.medium))
        .background(ForgeTvColors.surfaceRaised)
        .border(
            width = if (focused) 2.dp else 1.dp,
            color = if (focused) ForgeTvColors.accent else ForgeTvColors.border,
            shape = RoundedCornerShape(ForgeTvShapes.medium),
        )
    // The center-key input goes before clickable in the chain, so its preview handler sees the key
    // first and consumes it.
    Box(
        modifier = focusAndMotionModifier
            .then(Modifier.tvCenterItemInput(onClick, onLongClick, centerPress, longClickLabel))
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            .padding(3.dp),
    ) {
        val contentPadding = 5.dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                // 2:3 poster ratio.
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(ForgeTvShapes.small)),
        ) {
            // The image has no content description of its own; the title text drawn over it names
            // the movie.
            ForgeRemoteImage(
                imageUrl,
                null,
                ContentScale.Crop,
                Modifier.fillMaxSize(),
            )
            ForgeTvPosterStateBadges(
                state = posterBadges,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(contentPadding),
            )
            // Only the parts that are present are joined, and a blank rating is dropped. For
            // example, year 2019 and rating "7.4" give "2019  ·  ★ 7.4".
            val metadata = listOfNotNull(
                year?.toString(),
                rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
            ).joinToString("  ·  ")
            // Title + year/rating sit on a gradient over the bottom of the image.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, ForgeTvColors.background.copy(alpha = 0.94f)),
                        ),
                    )
                    .padding(start = contentPadding, top = 18.dp, end = contentPadding, bottom = contentPadding),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Text(
                    text = title,
                    color = ForgeTvColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (metadata.isNotEmpty()) {
                    // The line is drawn only when there is some metadata, and its colour changes
                    // to the warning colour when a rating is given.
                    Text(
                        text = metadata,
                        color = if (rating != null) ForgeTvColors.warning else ForgeTvColors.textMuted,
                        fontSize = 10.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

// Movie details screen: shows a loading or failure status, or the loaded
// details with a backdrop, gradients, a back button and the focus wiring
// between them.
@Composable
fun MovieDetailsScreen(
    screen: VodMovieDetailsScreen,
    canPlay: Boolean,
    play: (VodPlaybackStart) -> Unit,
    toggleFavorite: () -> Unit,
    toggleWatched: () -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
) {
    // Loading and Failure both show the status view with the movie's title and poster. Only
    // Failure offers retry.
    when (screen) {
        is VodMovieDetailsScreen.Loading -> ForgeTvDetailsStatus(
            kind = ForgeDetailsKind.Movie,
            title = screen.title,
            posterUrl = screen.posterUrl,
            message = stringResource(R.string.cs_loading_movie_details),
            onBack = back,
        )
        is VodMovieDetailsScreen.Failure -> ForgeTvDetailsStatus(
            kind = ForgeDetailsKind.Movie,
            title = screen.title,
            posterUrl = screen.posterUrl,
            message = screen.message.localizedSharedMessage(),
            onBack = back,
            onRetry = retry,
        )
        is VodMovieDetailsScreen.Loaded -> {
            // contentFocus is handed to the details layout as its favorite requester, so moving
            // down from Back lands on the favorite button.
            val playFocus = remember { FocusRequester() }
            val backFocus = remember { FocusRequester() }
            val contentFocus = remember { FocusRequester() }
            val watchedFocus = remember { FocusRequester() }
            // Focus is placed after composition: on Play when playback is allowed, otherwise on
            // Back. It is placed again whenever the movie or canPlay changes.
            LaunchedEffect(screen.movieId, canPlay) {
                if (canPlay) requestAfterComposition(playFocus) else requestAfterComposition(backFocus)
            }
            Box(modifier = Modifier.fillMaxSize().background(ForgeTvColors.background)) {
                // The backdrop falls back to the poster, and to no image when details are missing.
                ForgeRemoteImage(
                    screen.details?.backdropUrl ?: screen.details?.posterUrl,
                    null,
                    ContentScale.Crop,
                    Modifier.fillMaxSize(),
                )
                // The horizontal gradient darkens the left side, where the text sits, and fades
                // toward the right. The vertical one darkens the bottom edge.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.horizontalGradient(0f to ForgeTvColors.background, 0.48f to ForgeTvColors.background.copy(alpha = 0.76f), 1f to ForgeTvColors.background.copy(alpha = 0.20f)))
                        .background(Brush.verticalGradient(0f to Color.Transparent, 0.78f to ForgeTvColors.background.copy(alpha = 0.42f), 1f to ForgeTvColors.background.copy(alpha = 0.78f))),
                )
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = ForgeTvSpacing.screenHorizontal, vertical = ForgeTvSpacing.screenVertical),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Moving down from Back goes to the favorite button, which is also what the
                    // favorite and watched buttons route back up to.
                    ForgeTvBackButton(
                        onClick = back,
                        modifier = Modifier
                            .focusRequester(backFocus)
                            .focusProperties { down = contentFocus },
                    )
                    Spacer(Modifier.height(16.dp))
                    LoadedMovieDetails(
                        loaded = screen,
                        canPlay = canPlay,
                        play = play,
                        playFocus = playFocus,
                        backFocus = backFocus,
                        favoriteFocus = contentFocus,
                        watchedFocus = watchedFocus,
                        toggleFavorite = toggleFavorite,
                        toggleWatched = toggleWatched,
                    )
                }
            }
        }
    }
}

@Composable
fun ForgeRemoteImage(
    url: String?,
    contentDescription: String?,
    contentScale: ContentScale,
    modifier: Modifier = Modifier,
) {
    // The request is remembered with only the URL as key. A null URL gives a null model, which
    // draws the fallback colour.
    val context = LocalContext.current
    val request = remember(url) {
        url?.let {
            ImageRequest.Builder(context)
                .data(it)
                .crossfade(140)
                .build()
        }
    }
    // The placeholder, error and fallback painters are plain colours, and the same colour is drawn
    // behind the image so the empty area matches the placeholder.
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        modifier = modifier.background(ForgeTvColors.surfaceElevated),
        placeholder = ColorPainter(ForgeTvColors.surfaceElevated),
        error = ColorPainter(ForgeTvColors.accentSoft),
        fallback = ColorPainter(ForgeTvColors.surfaceElevated),
        contentScale = contentScale,
    )
}

/**
 * Year, duration, star-prefixed rating and genre are joined with bullets, and any part that is
 * null is dropped. The duration string comes from the given formatter applied to
 * ForgeFormats.durationMinutes, and it is left out when that returns null.
 */
private fun VodMovieDetails.tvMetadata(duration: (kotlin.Long) -> String): String =
    listOfNotNull(
        year?.toString(),
        ForgeFormats.durationMinutes(durationSeconds)?.let(duration),
        rating?.let { "\u2605 ${ForgeFormats.decimal(it)}" },
        genre,
    )
        .joinToString(separator = "  \u2022  ")

/**
 * Builds a lambda that resumes at the given Resume entry's position.
 */
private fun resumePlaybackAction(
    playback: (VodPlaybackStart) -> Unit,
    selected: MovieDetailsPlaybackUi.Resume,
): () -> Unit = {
    playback(VodPlaybackStart.Resume(selected.positionMs))
}

/**
 * The millisecond position is converted to whole seconds by integer division before formatting, so
 * 125_900 ms becomes 125.
 */
private fun formatTvPlaybackPosition(positionMs: kotlin.Long): String =
    ForgeFormats.timer(positionMs / 1_000)

/**
 * D-pad center, Enter and numpad Enter all count as the center key.
 */
private fun KeyEvent.isTvCenterKey(): kotlin.Boolean = when (nativeKeyEvent.keyCode) {
    AndroidKeyEvent.KEYCODE_DPAD_CENTER,
    AndroidKeyEvent.KEYCODE_ENTER,
    AndroidKeyEvent.KEYCODE_NUMPAD_ENTER,
    -> true
    else -> false
}

/**
 * True only for the first down event of the given key code. Up events and auto-repeats are
 * excluded.
 */
private fun KeyEvent.isInitialDpad(direction: Int): kotlin.Boolean =
    nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
        nativeKeyEvent.keyCode == direction &&
        nativeKeyEvent.repeatCount == 0

// Waits for the next frame so the focus target is attached before requesting focus.
private suspend fun requestAfterComposition(focusRequester: FocusRequester) {
    withFrameNanos {}
    // Because this suspends for a frame first, cancelling the calling coroutine during that frame
    // skips the focus request.
    focusRequester.requestFocus()
}

/**
 * These extension setters each write one value into the MutableState they are called on.
 */
private fun MutableState<TvCenterPressState>.setCategoryChipCenterPress(value: TvCenterPressState) {
    this.value = value
}

private fun MutableState<TvCenterPressState>.setPosterCardCenterPress(value: TvCenterPressState) {
    this.value = value
}

private fun MutableState<MoviesSearchTarget>.setMoviesSearchTarget(value: MoviesSearchTarget) {
    this.value = value
}

private fun MutableState<VodMovie?>.setMovie(value: VodMovie?) {
    this.value = value
}

private fun MutableState<MoviesFocusZone>.setMoviesFocusZone(value: MoviesFocusZone) {
    this.value = value
}

private fun MutableState<TvContextMenuInputState>.setContextMenuInput(value: TvContextMenuInputState) {
    this.value = value
}

/**
 * Maps a width in dp to a column count in fixed steps, and each upper bound is exclusive. For
 * example, 519 gives 4, 700 gives 6, and 1250 gives 8.
 */
fun movieGridColumnCount(availableWidthDp: kotlin.Int): kotlin.Int = when {
    availableWidthDp < 520 -> 4
    availableWidthDp < 650 -> 5
    availableWidthDp < 800 -> 6
    availableWidthDp < 1_250 -> 7
    else -> 8
}
