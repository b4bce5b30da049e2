/*
 * Draws a TV catalog for movies or series: a category index on the left, then a stage header with
 * search, sort and refresh controls above a poster grid, all over a cross-faded backdrop and a
 * radial glow tinted from artwork colours. ForgeCinematicCatalog keeps focus and selection state,
 * remembered per connection key. It moves focus by writing a target id and a pending id;
 * LaunchedEffects then scroll the list or grid until that row or cell is laid out, wait one frame
 * and call requestFocus. Child composables report focus arrival and D-pad edges back through
 * lambdas. Short delays hold back metadata lookups, backdrop changes and category commits, and a
 * saved snapshot restores scroll and focus once before it is consumed.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.request.crossfade
import coil3.toBitmap
import com.melsazo.app.i18n.rememberForgeDuration
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Layout, size and colour constants used by the cinematic catalog screen.

private val CatalogMarqueeHeight = 74.dp
/**
 * Shared height of the header row, the search and filter fields and the square icon buttons. The
 * index title also uses this number as its line height in sp, so the title's text box matches the
 * controls' height.
 */
private val CatalogControlHeight = 34.dp
private val CatalogSearchWidth = 184.dp

/**
 * Horizontal gap between poster columns. The loading skeleton uses the same gap, so its
 * placeholder cards sit where the real cards will appear.
 */
private val CatalogGridGap = 12.dp
/**
 * Vertical gap between poster rows. It is also passed to the grid's bring-into-view spec, which
 * needs the row gap to place a focused row.
 */
private val CatalogGridRowGap = 10.dp
private val CatalogGridPadH = 4.dp
/**
 * Top content padding of the grid. It is also given to the grid bring-into-view spec as its lead
 * offset, so the spec and the real layout agree on where the first row starts.
 */
private val CatalogGridPadTop = 6.dp
/**
 * Bottom content padding of the grid, which keeps the last row clear of the bottom fade.
 */
private val CatalogGridPadBottom = 24.dp
/**
 * Length of the grid's top fade. It is drawn only once the grid can scroll backward.
 */
private val CatalogEdgeFadeTop = 12.dp
private val CatalogEdgeFadeBottom = 22.dp
/**
 * Inset used by both bring-into-view specs, for the category list and for the grid, when they
 * scroll a focused child into view.
 */
private val CatalogEdgeMargin = 32.dp

private const val CatalogBackdropWidthFraction = 0.64f
private const val CatalogAmbientHoldMs = 1_500L
private const val CatalogAmbientSample = 16

/**
 * Decode size for artwork shown as the backdrop. The decode width is also part of the memory cache
 * key, so the same URL decoded at the small colour size gets a separate cache entry.
 */
private const val CatalogArtDecodeW = 640
private const val CatalogArtDecodeH = 360
/**
 * Small decode size for non-backdrop artwork, which is loaded into an invisible image only to read
 * its shape and colours.
 */
private const val CatalogColorDecodeW = 64
private const val CatalogColorDecodeH = 96

/**
 * Title style for the marquee line in the stage header, derived from the shared headline style
 * with a larger size.
 */
private val CatalogMarqueeTitle = ForgeCinematicType.headline.copy(fontSize = 27.sp, lineHeight = 32.sp)
/**
 * Width of the slot that holds the selected-category pin on the left of each category row.
 */
private val CategoryIndicatorSlot = 9.dp
/**
 * Start inset for text that sits under the category rows, such as the group header and the
 * no-match message. It is derived from the pin slot width, so the two move together.
 */
private val CategoryTextStart = CategoryIndicatorSlot + 10.dp
private val CategoryRowHeight = 30.dp

/**
 * The root box is grown by the TV safe area on every side (catalogReclaimInsets). With a start pad
 * of only 20dp, the index therefore sits closer to the screen edge than the safe area would put
 * it, while the end and bottom pads give the safe area back.
 */
private val CatalogPadStart = 20.dp

/**
 * End padding equals the horizontal safe area, which cancels the reclaimed inset on the right, so
 * the grid and header controls end inside the safe area.
 */
private val CatalogPadEnd = ForgeTvSafeArea.horizontal

private val CatalogPadTop = 20.dp

private val CatalogPadBottom = ForgeTvSafeArea.vertical

/**
 * Fixed width of the category index column. The stage column takes whatever width is left after
 * this and the column gap.
 */
private val CatalogIndexWidth = 284.dp

private val CatalogColumnGap = 32.dp

/**
 * Height of the backdrop box, which is aligned to the top end of the screen above the stage
 * content.
 */
private val CatalogBackdropHeight = 260.dp

/**
 * Glow colours used when no artwork colours are held, for example when nothing is focused or new
 * artwork's colours are still unknown after the hold delay.
 */
private val CatalogAmbientFallback = ForgeAmbientColors(
    Color(0xFF16303F),
    Color(0xFF101C2A),
)

/**
 * Top-level cache of image info keyed by artwork URL, so it outlives any single composition. It is
 * read before and after decoding, so artwork seen before gets its shape and colours immediately.
 */
private val CatalogAmbientCache = ForgeAmbientCache(48)

/**
 * Screen entry point. It takes the catalog state, action callbacks, an optional restore snapshot
 * (applied once, then reported through consumeRestore), an optional metadata source, a flag that
 * commits a category after focus rests on it, and an optional category id to focus once the window
 * has focus.
 */
@Composable
fun ForgeCinematicCatalog(
    state: ForgeCatalogState,
    callbacks: ForgeCatalogCallbacks,
    restore: ForgeCatalogSnapshot?,
    consumeRestore: () -> Unit,
    metadataLookup: ForgeCatalogMetadataLookup?,
    modifier: Modifier = Modifier,
    selectCategoryOnFocus: Boolean = false,
    restoreCategoryId: String? = null
) {
    // Preferences are read for dynamicBackground, which is passed to forgeCatalogPanelArtwork when
    // the backdrop artwork is chosen.
    val prefs = LocalForgeGeneralPreferences.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Most remembered state below is keyed on this value. A new connection therefore resets zone,
    // focus targets, pending requests, memoised metadata and ambient colours to their initial
    // values.
    val connectionKey = state.connectionKey
    // The restore snapshot seeds the initial scroll positions, so the first frame is already near
    // the saved place before the selection effect scrolls exactly.
    val categoryList = rememberLazyListState(
        initialFirstVisibleItemIndex = restore?.categoryIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restore?.categoryOffset ?: 0
    )
    // The grid state is seeded from the snapshot in the same way, using the saved first visible
    // item and its offset.
    val grid = rememberLazyGridState(
        initialFirstVisibleItemIndex = restore?.itemIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restore?.itemOffset ?: 0
    )
    // One requester per focus target. The search, sort and refresh controls and the filter field
    // each attach their own requester, and the header wiring chains them for left and right moves.
    val searchFocus = remember { FocusRequester() }
    val filterFocus = remember { FocusRequester() }
    val sortFocus = remember { FocusRequester() }
    val displayFocus = remember { FocusRequester() }
    // One requester serves every category row. It reaches whichever row matches categoryFocusId,
    // which the index uses to pick the row that carries it.
    val categoryFocus = remember { FocusRequester() }
    // Attached only to the grid cell at itemFocusIndex. A single requester can therefore reach any
    // item once the target's index has been computed and that cell is composed.
    val itemFocus = remember { FocusRequester() }
    // Area that last reported focus. It decides whether Back is consumed, whether the marquee
    // shows the focused item or the focused category, and which of the validity effects may move
    // focus.
    val zone = remember(connectionKey) { mutableStateOf(CatalogZone.Categories) }
    // Last category that actually received focus. requestCategoryEntry returns to it, and the
    // commit-on-focus effect watches it.
    val focusedCategoryId = remember(connectionKey) { mutableStateOf<String?>(null) }
    // Category that focus should be on. It feeds categoryFocusId, so the shared requester is
    // attached to that row even before focus arrives.
    val categoryTargetId = remember(connectionKey) { mutableStateOf<String?>(null) }
    // Non-null while a category focus move is outstanding. The pending-category effect clears it
    // once requestFocus has been called, and focus arriving on any row also clears it.
    val pendingCategoryId = remember(connectionKey) { mutableStateOf<String?>(null) }
    // Last item that received focus in the grid. It is seeded from the snapshot, and a sort sets
    // it back to null so the marquee stops showing an item from before the sort.
    val focusedItemId = remember(connectionKey) { mutableStateOf(restore?.focusedItemId) }
    // Position of the last focused item. It lets forgeCatalogFocusIndex choose a neighbour when
    // the focused id is no longer in the list.
    val focusedItemIndex = remember(connectionKey) { mutableIntStateOf(restore?.itemIndex ?: 0) }
    // Item that focus should be on. It drives itemFocusIndex, the cell that carries itemFocus.
    val itemTargetId = remember(connectionKey) { mutableStateOf(restore?.focusedItemId) }
    val pendingItemId = remember(connectionKey) { mutableStateOf<String?>(null) }
    // Item whose context menu is open, or null when no menu is shown.
    val contextItem = remember(connectionKey) { mutableStateOf<ForgeCatalogItem?>(null) }
    // Input state handed to the context menu when it opens. It is reset to Armed when the menu
    // closes.
    val contextInput = remember(connectionKey) { mutableStateOf(TvContextMenuInputState.Armed) }
    val contextRestoreId = remember(connectionKey) { mutableStateOf<String?>(null) }
    // Sort mode requested through the header but not yet seen in state.sortMode. While it is set,
    // requestFirstItem aims at index 0, and the sort effect clears it once the new order is in
    // place.
    val pendingSort = remember(connectionKey) { mutableStateOf<CatalogSortMode?>(null) }
    // Categories are ordered, then filtered by the category query. The result is recomputed only
    // when the category list or the query changes, and every focus resolution below works on this
    // visible list.
    val visibleCategories =
        remember(state.categories, state.categorySearchQuery) {
            forgeCatalogFilterCategories(forgeCatalogOrderedCategories(state.categories), state.categorySearchQuery)
        }
    // Ids of the visible categories in display order. Index positions here match LazyColumn item
    // indexes, which the focus effects rely on.
    val categoryIds =
        remember(visibleCategories) { visibleCategories.map { it.id } }
    // Items are reached through idAt, itemAt and indexOfId rather than as a list, so every lookup
    // below goes through those calls.
    val items = state.items

    // Marks a category as the focus target and queues focus for it.
    fun requestCategory(id: String) {
        categoryTargetId.value = id
        pendingCategoryId.value = id
    }

    // Marks an item as the focus target and queues focus for it.
    fun requestItem(id: String) {
        itemTargetId.value = id
        pendingItemId.value = id
    }

    // Asks forgeCatalogResolveFocus for a target, using the last focused category, the visible ids
    // and the selected id. When it resolves to nothing, no request is made and focus stays where
    // it is.
    fun requestCategoryEntry() {
        val target = forgeCatalogResolveFocus(focusedCategoryId.value, categoryIds, state.selectedCategoryId) ?: return
        requestCategory(target.id)
    }

    // Does nothing while a projection is pending or the list is empty. During a pending sort it
    // aims at index 0, because positions from the old order would point at unrelated items;
    // otherwise the target id and the remembered index choose the cell.
    fun requestFirstItem() {
        if (state.projectionPending || items.isEmpty()) return
        val index = if (pendingSort.value != null) 0 else forgeCatalogFocusIndex(items, itemTargetId.value, focusedItemIndex.intValue)
        requestItem(items.idAt(index))
    }

    // Closes the menu and hands focus back to the item it was opened on.
    fun closeContextMenu() {
        // The id is read before contextItem is cleared. The context-restore effect then requests
        // focus on that item if it is still in the list.
        contextRestoreId.value = contextItem.value?.id
        contextItem.value = null
        contextInput.value = TvContextMenuInputState.Armed
    }

    // Computed on every composition rather than remembered, so it follows changes in categoryIds
    // or the selected id without waiting for an effect.
    val categoryFocusId = forgeCatalogResolveFocus(categoryTargetId.value, categoryIds, state.selectedCategoryId)?.id
    // Remembered on the items and the target id. The grid compares each cell's index with this
    // value to decide where itemFocus is attached.
    val itemFocusIndex = remember(items, itemTargetId.value) { forgeCatalogFocusIndex(items, itemTargetId.value) }
    // Restoring focus before the window has focus would have no effect, so the restore effect
    // below waits for this flag.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on restoreCategoryId, so a different id allows one more restore while the same id is
    // restored only once.
    val categoryRestored = remember(restoreCategoryId) { mutableStateOf(false) }

    // The requested category is restored once, as soon as the window has focus.
    LaunchedEffect(restoreCategoryId, windowFocused) {
        // The effect restarts whenever window focus changes. The flag ensures that only the first
        // run with a focused window moves focus.
        if (restoreCategoryId != null && windowFocused && !categoryRestored.value) {
            categoryRestored.value = true
            val target = forgeCatalogResolveFocus(restoreCategoryId, categoryIds, state.selectedCategoryId)
            if (target == null) {
                // No category resolves, for example because the filter hides all of them, so the
                // filter field takes focus instead.
                filterFocus.requestAfterFrame()
            } else {
                requestCategory(target.id)
            }
        }
    }

    // Once a requested sort is applied, focus starts again at the first item.
    LaunchedEffect(pendingSort.value, state.sortMode, items, state.projectionPending) {
        // The sort counts as applied only when state.sortMode equals the requested mode and no
        // projection is pending. For example, after choosing TitleDescending nothing happens here
        // until the state reports TitleDescending with the new items ready.
        if (pendingSort.value == state.sortMode && !state.projectionPending) {
            val id = if (items.isEmpty()) null else items.idAt(0)
            focusedItemIndex.intValue = 0
            itemTargetId.value = id
            if (id != null) {
                // The focused id is cleared so the marquee and the grid-validity effect do not act
                // on the item that was focused before the reorder.
                focusedItemId.value = null
                // requestScrollToItem does not suspend. It takes effect at the next layout pass,
                // and the item request below then finds index 0 already on screen.
                grid.requestScrollToItem(0)
                // Focus is moved only if the grid was the active zone. A sort chosen from the
                // header leaves focus on the header.
                if (zone.value == CatalogZone.Grid) requestItem(id)
            }
            // Cleared even when the sorted list is empty, so requestFirstItem stops forcing index
            // 0.
            pendingSort.value = null
        }
    }

    // Runs each time a new category request is queued or the visible ids change. A change of
    // either key cancels a run that is still waiting for layout.
    LaunchedEffect(pendingCategoryId.value, categoryIds) {
        // No pending request, so there is nothing to do.
        val target = pendingCategoryId.value ?: return@LaunchedEffect
        val focus = forgeCatalogResolveFocus(target, categoryIds, state.selectedCategoryId)
        if (focus == null) {
            pendingCategoryId.value = null
            filterFocus.requestAfterFrame()
            return@LaunchedEffect
        }
        // The resolver picked a different category, for example because the requested one is
        // hidden by the filter. Re-requesting that id restarts this effect with a target that
        // exists.
        if (focus.id != target) {
            requestCategory(focus.id)
            return@LaunchedEffect
        }
        // Scrolls only when the row is off screen, so a visible row does not jump.
        if (categoryList.layoutInfo.visibleItemsInfo.none { it.index == focus.index }) {
            categoryList.scrollToItem(focus.index)
        }
        // Suspends until the row at the target index appears in the list's visible items, which
        // happens after the scroll has been laid out.
        snapshotFlow { categoryList.layoutInfo.visibleItemsInfo.any { it.index == focus.index } }.first { it }
        // Waits one more frame so the row is composed with the shared requester attached before
        // focus is requested.
        withFrameNanos {}
        // After the suspensions, checks again that this request is still the pending one and that
        // the row at that index still has the same id. Only then is focus requested and the
        // request cleared.
        if (pendingCategoryId.value == focus.id && categoryIds.getOrNull(focus.index) == focus.id) {
            categoryFocus.requestFocus()
            pendingCategoryId.value = null
        }
    }

    // Same sequence as the category effect, applied to the grid. It stays idle while a projection
    // is pending, because the items may be about to change.
    LaunchedEffect(pendingItemId.value, items, state.projectionPending) {
        if (state.projectionPending) return@LaunchedEffect
        val target = pendingItemId.value ?: return@LaunchedEffect
        // There is nothing to focus, so the request is dropped and the search field takes focus.
        if (items.isEmpty()) {
            pendingItemId.value = null
            searchFocus.requestAfterFrame()
            return@LaunchedEffect
        }
        // The target id and the remembered index pick a cell. When the target has vanished, this
        // yields a nearby index whose id differs from the target.
        val index = forgeCatalogFocusIndex(items, target, focusedItemIndex.intValue)
        val id = items.idAt(index)
        // Redirects to the id actually found, which restarts the effect with a matching target.
        if (id != target) {
            requestItem(id)
            return@LaunchedEffect
        }
        // Scrolls only if the cell is not laid out, then waits until it is visible and one frame
        // has passed, as for categories.
        if (grid.layoutInfo.visibleItemsInfo.none { it.index == index }) grid.scrollToItem(index)
        snapshotFlow { grid.layoutInfo.visibleItemsInfo.any { it.index == index } }.first { it }
        withFrameNanos {}
        // Checks again after the suspensions: the request must still be pending, and the index
        // must still hold the same id within the current size.
        if (pendingItemId.value == id && index < items.size && items.idAt(index) == id) {
            itemFocus.requestFocus()
            pendingItemId.value = null
        }
    }

    // Starts as null, so the first run with a non-null selected category always goes on past the
    // equality check.
    val previousSelection = remember(connectionKey) { mutableStateOf<String?>(null) }

    // Reacts to a change of selected category once its items are projected. It either starts fresh
    // at the top or, when the restore snapshot matches the selection, puts both lists and focus
    // back where the snapshot recorded them.
    LaunchedEffect(connectionKey, state.selectedCategoryId, state.projectionPending) {
        if (state.projectionPending) return@LaunchedEffect
        val previous = previousSelection.value
        if (previous == state.selectedCategoryId) return@LaunchedEffect
        previousSelection.value = state.selectedCategoryId
        // When the previous selection is no longer among the categories, the selection change came
        // from that category disappearing. Focus and scrolling are left alone, though the new
        // selection has already been recorded.
        if (previous != null && state.categories.none { it.id == previous }) return@LaunchedEffect
        // Without a snapshot for this category, the grid goes to the top and focus goes to the
        // selected category. A stale snapshot is still consumed, so it cannot apply later.
        if (restore == null || restore.categoryId != state.selectedCategoryId) {
            grid.scrollToItem(0)
            val target = forgeCatalogResolveFocus(state.selectedCategoryId, categoryIds, state.selectedCategoryId)
            if (target != null) {
                requestCategory(target.id)
            } else {
                filterFocus.requestAfterFrame()
            }
            if (restore != null) consumeRestore()
            return@LaunchedEffect
        }
        // Negative saved values are clamped to 0 before scrolling, so a damaged snapshot still
        // scrolls to a valid position.
        categoryList.scrollToItem(
            restore.categoryIndex.coerceAtLeast(0),
            restore.categoryOffset.coerceAtLeast(0),
        )
        grid.scrollToItem(restore.itemIndex.coerceAtLeast(0), restore.itemOffset.coerceAtLeast(0))
        // The saved item is focused if it is still in the list. Otherwise focus falls back to a
        // resolved category, or to the filter when no category resolves.
        val restoredIndex = items.indexOfId(restore.focusedItemId)
        if (restoredIndex >= 0) {
            requestItem(items.idAt(restoredIndex))
        } else {
            val target = forgeCatalogResolveFocus(null, categoryIds, state.selectedCategoryId)
            if (target == null) {
                filterFocus.requestAfterFrame()
            } else {
                requestCategory(target.id)
            }
        }
        // Reports the snapshot as used, so it is applied only once.
        consumeRestore()
    }

    // When the focused category leaves the visible list, for example because typing in the filter
    // hides it, focus moves to a resolved category. With no categories left, it moves to the
    // filter field. This only happens while the category zone is active.
    LaunchedEffect(visibleCategories, focusedCategoryId.value, zone.value) {
        if (zone.value == CatalogZone.Categories && focusedCategoryId.value != null && focusedCategoryId.value !in categoryIds) {
            if (categoryIds.isEmpty()) {
                filterFocus.requestAfterFrame()
            } else {
                forgeCatalogResolveFocus(null, categoryIds, state.selectedCategoryId)?.let { requestCategory(it.id) }
            }
        }
    }

    // When the focused item leaves the list while the grid is active, focus moves to the item
    // chosen from the remembered index (the id is passed as null), or to the search field when the
    // list is empty.
    LaunchedEffect(items, focusedItemId.value, zone.value, state.projectionPending) {
        if (state.projectionPending) return@LaunchedEffect
        if (zone.value == CatalogZone.Grid && focusedItemId.value != null && items.indexOfId(focusedItemId.value) < 0) {
            // forgeCatalogFocusIndex gets a null id here, so only the remembered position guides
            // the choice of the neighbouring cell.
            if (items.isEmpty()) searchFocus.requestAfterFrame() else requestItem(items.idAt(forgeCatalogFocusIndex(items, null, focusedItemIndex.intValue)))
        }
    }

    // Returns focus to the item a context menu was opened on, after projection settles.
    LaunchedEffect(contextRestoreId.value, items, state.projectionPending) {
        if (state.projectionPending) return@LaunchedEffect
        val restoreId = contextRestoreId.value ?: return@LaunchedEffect
        // The id is cleared before it is checked, so it is used at most once. If an action removed
        // the item from the current list, no request is made.
        contextRestoreId.value = null
        if (items.indexOfId(restoreId) >= 0) requestItem(restoreId)
    }

    // Gives the delayed commit below the latest selected and focused ids after its delay, without
    // restarting the effect when they change.
    val currentSelected = rememberUpdatedState(state.selectedCategoryId)
    val currentFocused = rememberUpdatedState(focusedCategoryId.value)

    // A focused category is selected after focus has rested on it for a moment.
    LaunchedEffect(focusedCategoryId.value, selectCategoryOnFocus) {
        val target = focusedCategoryId.value
        if (!selectCategoryOnFocus || target == null) return@LaunchedEffect
        // 350 ms debounce. Each focus change restarts the effect, so scrolling quickly past rows
        // cancels earlier commits and only the row where focus rests is selected.
        delay(350)
        // The final decision is left to forgeCatalogShouldCommitCategory, which compares the
        // waited-on id with the current focused and selected ids.
        if (forgeCatalogShouldCommitCategory(selectCategoryOnFocus, target, currentFocused.value, currentSelected.value)) {
            callbacks.selectCategory(target)
        }
    }

    // Back is consumed only when a query is set or focus is in the search or filter field, and
    // never while a context menu is open or the screen is not interactive. Otherwise Back passes
    // to outer handlers.
    val backEnabled = callbacks.interactive && contextItem.value == null &&
        (state.searchQuery.isNotBlank() ||
            state.categorySearchQuery.isNotBlank() ||
            zone.value == CatalogZone.Search ||
            zone.value == CatalogZone.Filter)
    // Clears whichever queries are set, drops the current focus, then queues focus on the category
    // to return to.
    BackHandler(enabled = backEnabled) {
        if (state.categorySearchQuery.isNotBlank()) callbacks.searchCategories("")
        if (state.searchQuery.isNotBlank()) callbacks.search("")
        // Clearing focus first ends focus in the text field before the category request is queued.
        focusManager.clearFocus()
        requestCategoryEntry()
    }

    // Memo of looked-up metadata for this connection, so returning to an item already seen skips
    // the lookup delay.
    val memo = remember(connectionKey) { ForgeCatalogMetaMemo() }
    // An item drives the marquee and metadata only while the grid zone is active. With focus in
    // the index or header, this is null.
    val focusedItem = remember(items, focusedItemId.value, zone.value) {
        if (zone.value == CatalogZone.Grid) items.indexOfId(focusedItemId.value).takeIf { it >= 0 }?.let { items.itemAt(it) } else null
    }
    // Stores the item id together with its metadata, so a result that arrives after focus has
    // moved can be recognised as belonging to another item.
    val cachedEntry = remember(connectionKey) { mutableStateOf<Pair<String, CachedMediaMetadata?>?>(null) }

    // Runs per focused item. A memoised entry is shown at once. Otherwise, after 220 ms of focus
    // rest, the lookup runs and any failure becomes null. After another 600 ms, the enrichment
    // flow may replace the metadata several times. Moving focus cancels the whole sequence.
    LaunchedEffect(focusedItem?.id, metadataLookup) {
        val item = focusedItem ?: return@LaunchedEffect
        if (metadataLookup == null) return@LaunchedEffect
        if (memo.contains(item.id)) {
            cachedEntry.value = item.id to memo.get(item.id)
        } else {
            // Debounce so that quickly passing over posters does not start a lookup for each one.
            delay(220)
            val metadata = try {
                metadataLookup.lookup(state.kind.metadataType, item.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The result, null included, is put into the memo before it is published for this id.
            memo.put(item.id, metadata)
            cachedEntry.value = item.id to metadata
        }
        // Enrichment waits for a longer rest than the lookup, so it runs only for an item the user
        // stays on.
        delay(600)
        try {
            metadataLookup.enrich(state.kind.metadataType, item.id, item.rawTitle)
                .collect { metadata ->
                    memo.put(item.id, metadata)
                    cachedEntry.value = item.id to metadata
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Enrichment is best effort; the looked-up metadata stays in place.
        }
    }

    // Metadata is used only if it was produced for the item focused now. Otherwise it is null and
    // the marquee falls back to the item's own data.
    val cachedMetadata = cachedEntry.value?.takeIf { it.first == focusedItem?.id }?.second

    // Id that has kept focus for at least 320 ms. The backdrop follows this id rather than the
    // live focus.
    val settledItemId = remember(connectionKey) { mutableStateOf<String?>(null) }

    // Each focus change restarts the 320 ms wait. For example, when crossing five posters at 200
    // ms each, only the last one settles and changes the artwork.
    LaunchedEffect(focusedItem?.id) {
        delay(320)
        settledItemId.value = focusedItem?.id
    }

    // Artwork comes only from a settled item. While focus is still moving, the item is passed as
    // null, and the result may be null as well.
    val artwork =
        forgeCatalogPanelArtwork(
            focusedItem?.takeIf { it.id == settledItemId.value },
            cachedMetadata,
            prefs.dynamicBackground,
        )
    // Image info last reported by the backdrop, paired with its URL so info for an earlier URL is
    // not applied to the current one.
    val ambientInfo = remember(connectionKey) { mutableStateOf<Pair<String, ForgeImageInfo>?>(null) }
    val heldColors = remember(connectionKey) { mutableStateOf<ForgeAmbientColors?>(null) }

    // Known artwork colors apply at once; otherwise the previous glow is held briefly before falling back.
    LaunchedEffect(artwork?.url, ambientInfo.value) {
        val url = artwork?.url
        val info =
            if (url != null) {
                // For the current URL, the info reported by the backdrop wins, and the shared
                // cache is the fallback.
                ambientInfo.value?.takeIf { it.first == url }?.second ?: CatalogAmbientCache.get(url)
            } else {
                null
            }
        // Without artwork the glow returns to the fallback immediately.
        if (url == null) {
            heldColors.value = null
        } else if (info != null) {
            heldColors.value = info.colors
        } else {
            // The colours are not known yet, so the previous glow is kept for 1.5 s while the
            // image decodes. When the backdrop reports info, ambientInfo changes and this effect
            // restarts with the real colours.
            delay(1500)
            heldColors.value = null
        }
    }

    // Held colours win; otherwise the fixed fallback is used. Both glow colours are animated
    // toward the result.
    val colors = heldColors.value ?: CatalogAmbientFallback
    val motionMs = forgeMotionMs(320)
    // The animation length comes from forgeMotionMs(320), and each colour animates separately.
    val glowPrimary by animateColorAsState(colors.primary, tween(motionMs), label = "catalog-glow-primary")
    val glowSecondary by animateColorAsState(colors.secondary, tween(motionMs), label = "catalog-glow-secondary")

    // The visible list is checked first, then the full list, so the marquee can still name the
    // selected category while the filter hides it.
    val selectedCategory =
        visibleCategories.firstOrNull { it.id == state.selectedCategoryId }
            ?: state.categories.firstOrNull { it.id == state.selectedCategoryId }
    // A focused category drives the marquee only while the category zone is active.
    val focusedCategory =
        if (zone.value == CatalogZone.Categories) visibleCategories.firstOrNull { it.id == focusedCategoryId.value } else null

    // The reclaimed insets come first, so the background and the glow cover the whole window, safe
    // area included.
    Box(
        modifier = modifier
            .catalogReclaimInsets(ForgeTvSafeArea.horizontal, ForgeTvSafeArea.vertical)
            .fillMaxSize()
            .background(ForgeCinematicColors.bg)
            .catalogAmbience(glowPrimary, glowSecondary),
        contentAlignment = Alignment.TopStart,
    ) {
        // The backdrop is aligned to the top end at 64% width and fixed height. It reports decoded
        // image info back through the lambda, which feeds the ambient colour effect.
        CatalogBackdrop(
            artwork,
            { url: String, info: ForgeImageInfo -> ambientInfo.value = url to info },
            Modifier
                .align(Alignment.TopEnd)
                .fillMaxWidth(0.64f)
                .height(CatalogBackdropHeight),
        )

        // Main row: index column, gap, then the stage column, which takes the remaining width.
        Row(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = CatalogPadStart,
                        end = CatalogPadEnd,
                        top = CatalogPadTop,
                        bottom = CatalogPadBottom,
                    ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The index reports filter focus, down from the filter, category focus, up from the
            // first category and right from a row through these lambdas.
            CatalogIndex(
                state,
                visibleCategories,
                categoryList,
                categoryFocus,
                categoryFocusId,
                filterFocus,
                searchFocus,
                callbacks.searchCategories,
                { zone.value = CatalogZone.Filter },
                { requestCategoryEntry() },
                { id: String ->
                    zone.value = CatalogZone.Categories
                    // Focus arriving on a row makes it both the last focused and the target, and
                    // clears any pending request, so the move effect stops waiting for it.
                    focusedCategoryId.value = id
                    categoryTargetId.value = id
                    pendingCategoryId.value = null
                },
                { scope.launch { filterFocus.requestAfterFrame() } },
                {
                    // Moving right with no items goes to the search field, because the grid has no
                    // cell to take focus.
                    if (items.isEmpty()) {
                        scope.launch { searchFocus.requestAfterFrame() }
                    } else {
                        requestFirstItem()
                    }
                },
                callbacks.selectCategory,
                callbacks.manageCategory,
                Modifier
                    .width(CatalogIndexWidth)
                    .fillMaxHeight(),
            )

            Spacer(Modifier.width(CatalogColumnGap))

            // Stage column: header with marquee and controls on top, then the grid filling the
            // remaining height.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Marquee priority: focused item, then focused category (flagged when it is also
                // the selected one), then the selected category. It is null only when none of
                // these exist.
                val marquee: CatalogMarquee? =
                    if (focusedItem != null) {
                        CatalogMarquee.Item(forgeCatalogContext(focusedItem, cachedMetadata), focusedItem.tags)
                    } else if (focusedCategory != null) {
                        CatalogMarquee.Category(focusedCategory, focusedCategory.id == state.selectedCategoryId)
                    } else {
                        selectedCategory?.let { CatalogMarquee.Category(it, true) }
                    }

                // The header gets the screen's requesters and reports search focus, sort
                // selection, down moves and button focus.
                CatalogStageHeader(
                    state,
                    callbacks,
                    marquee,
                    searchFocus,
                    sortFocus,
                    displayFocus,
                    filterFocus,
                    { zone.value = CatalogZone.Search },
                    { mode: CatalogSortMode ->
                        pendingSort.value = mode
                        // Any queued item request is dropped, so focus does not jump to a position
                        // from the old order; the sort effect refocuses index 0 instead.
                        pendingItemId.value = null
                        callbacks.sort(mode)
                    },
                    {
                        // Down from the header goes to the categories when the grid is empty,
                        // otherwise into the grid through requestFirstItem.
                        if (items.isEmpty()) {
                            requestCategoryEntry()
                        } else {
                            requestFirstItem()
                        }
                    },
                    { zone.value = CatalogZone.Header },
                )

                // Null when the screen is not interactive, so cards get no long-press handler.
                // While a projection is pending, long presses are ignored.
                val onContextMenu: ((ForgeCatalogItem, TvContextMenuInputState) -> Unit)? =
                    if (callbacks.interactive) {
                        { item, input ->
                            if (!state.projectionPending) {
                                contextInput.value = input
                                contextItem.value = item
                            }
                        }
                    } else {
                        null
                    }

                // The grid reports focused cells, up from its first row and left from its first
                // column, and opens details on click.
                CatalogGridArea(
                    state,
                    grid,
                    itemFocus,
                    itemFocusIndex,
                    { id: String, index: Int ->
                        zone.value = CatalogZone.Grid
                        // A cell gaining focus sets the zone, the last focused id and index, and
                        // the target, and ends any pending request.
                        focusedItemId.value = id
                        focusedItemIndex.intValue = index
                        itemTargetId.value = id
                        pendingItemId.value = null
                    },
                    { scope.launch { searchFocus.requestAfterFrame() } },
                    { requestCategoryEntry() },
                    onContextMenu,
                    { item: ForgeCatalogItem ->
                        if (!state.projectionPending) {
                            // The snapshot records the selection, the list and grid scroll
                            // positions and the item. When passed back as restore, it brings this
                            // screen back to the same place.
                            callbacks.openDetails(
                                item.id,
                                ForgeCatalogSnapshot(
                                    state.selectedCategoryId,
                                    categoryList.firstVisibleItemIndex,
                                    categoryList.firstVisibleItemScrollOffset,
                                    grid.firstVisibleItemIndex,
                                    grid.firstVisibleItemScrollOffset,
                                    item.id,
                                ),
                            )
                        }
                    },
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            }
        }
    }

    // The menu is hidden while the screen is not interactive or a projection is pending.
    // contextItem is kept, so the menu can appear again once these conditions change.
    val menuItem = contextItem.value?.takeIf { callbacks.interactive && !state.projectionPending }
    if (menuItem != null) {
        CatalogContextMenu(
            state.kind,
            menuItem,
            contextInput.value,
            {
                callbacks.toggleFavorite(menuItem.id)
                closeContextMenu()
            },
            {
                // Marks the item watched unless it is already Watched, so an InProgress item
                // becomes Watched.
                callbacks.setWatched(menuItem.id, menuItem.watched != WatchedState.Watched)
                closeContextMenu()
            },
            ::closeContextMenu,
        )
    }
}

// This file shows part of the ForgeCinematicCatalogScreenKt file: the catalog index screen, which lays out
// the title, the result count, the category filter field and the scrolling category list.
// Members used here that are declared elsewhere in the file:
//   private val CatalogControlHeight: Dp
//   private val CatalogEdgeFadeBottom: Dp
//   private val CategoryTextStart: Dp
//   private fun Modifier.catalogEdgeFade(canScrollBack: () -> Boolean, top: Dp, bottom: Dp): Modifier
//   @Composable private fun CatalogScrollSpec(content: @Composable () -> Unit)
//   @Composable private fun catalogSortLabel(mode: CatalogSortMode): String

@Composable
private fun CatalogIndex(
    state: ForgeCatalogState,
    categories: List<ForgeCatalogCategory>,
    listState: LazyListState,
    categoryFocus: FocusRequester,
    categoryFocusId: String?,
    filterFocus: FocusRequester,
    searchFocus: FocusRequester,
    onFilterChange: (String) -> Unit,
    onFilterFocused: () -> Unit,
    onFilterDown: () -> Unit,
    onCategoryFocused: (String) -> Unit,
    onFirstCategoryUp: () -> Unit,
    onRight: () -> Unit,
    onSelect: (String) -> Unit,
    onManage: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Index column: a title chosen by catalog kind, a summary of result count and sort, an
    // optional limited-results warning, the category filter field, then the scrolling category
    // list or a no-match message.
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Movies show the movies title, and every other kind shows the series title.
        val catalogTitle =
            if (state.kind == ForgeCatalogKind.Movies) R.string.nav_movies else R.string.nav_series
        Text(
            stringResource(catalogTitle),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = ForgeCinematicType.display.copy(
                fontSize = 31.sp,
                lineHeight = CatalogControlHeight.value.sp,
            ),
        )
        // The summary is only the sort label while items load. Once loaded, it becomes the
        // pluralised item count, a dot separator, then the sort label.
        var resultsSummary = catalogSortLabel(state.sortMode)
        if (!state.loadingItems) {
            resultsSummary =
                pluralStringResource(
                    R.plurals.catalog_titles_count,
                    state.items.size,
                    state.items.size,
                ) + "  ·  " + resultsSummary
        }
        Text(
            resultsSummary,
            modifier = Modifier.padding(top = 5.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
        )
        // Shown only when the state marks the results as limited, in up to two lines.
        if (state.resultsLimited) {
            Text(
                stringResource(R.string.catalog_results_limited),
                modifier = Modifier.padding(top = 2.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.gold),
            )
        }
        Spacer(Modifier.height(ForgeCinematicSpacing.s12))
        // Up and right from the filter field both go to the search field. Down is handled by
        // onMoveDown, which queues category entry.
        ForgeTvSearchField(
            value = state.categorySearchQuery,
            onValueChange = onFilterChange,
            label = stringResource(R.string.catalog_filter_categories),
            identity = "cinematic-" + state.kind.name + "-categories",
            tvFocusRequester = filterFocus,
            upFocusRequester = searchFocus,
            rightFocusRequester = searchFocus,
            onFocused = onFilterFocused,
            onMoveDown = onFilterDown,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(CatalogControlHeight),
            cinematic = true,
        ) {
            Icon(Icons.Default.Search, contentDescription = null)
        }
        Spacer(Modifier.height(ForgeCinematicSpacing.s6))
        // With no visible categories the list is replaced by a message, so the shared category
        // requester has no row to attach to.
        if (categories.isNotEmpty()) {
            // Index of the first non-virtual category, or -1 if all are virtual. For example,
            // [All, Favorites, Action] gives 2 and shows the provider header, while [Action, …]
            // gives 0 and does not.
            val firstRealIndex = categories.indexOfFirst { it.virtual == null }
            val hasAboveRail = firstRealIndex > 0
            // Makes focus-driven scrolling in this list keep the catalog edge margin.
            CatalogScrollSpec {
                // The fade's scroll check is a lambda remembered per list state. It reads
                // canScrollBackward at draw time, so scrolling changes the fade without
                // recomposing.
                LazyColumn(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .catalogEdgeFade(
                                canScrollBack = remember(listState) { { listState.canScrollBackward } },
                                top = 24.dp,
                                bottom = CatalogEdgeFadeBottom,
                            ),
                    state = listState,
                    contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Rows are keyed by category id, so a row keeps its state when filtering
                    // shifts its position. CatalogIndexItemContent returns a function that is then
                    // applied to the item scope and the row index.
                    itemsIndexed(categories, key = { _, cat -> cat.id }) { index, cat ->
                        CatalogIndexItemContent(
                            items = categories,
                            categoryFocusId = categoryFocusId,
                            showProviderHeader = hasAboveRail,
                            firstProvider = firstRealIndex,
                            state = state,
                            onSelect = onSelect,
                            onManage = onManage,
                            categoryFocus = categoryFocus,
                            onCategoryFocused = onCategoryFocused,
                            onFirstCategoryUp = onFirstCategoryUp,
                            onRight = onRight,
                            categories = categories,
                        )(this, index)
                    }
                }
            }
        } else {
            // Message shown in place of the list when the filter matches nothing.
            Text(
                stringResource(R.string.catalog_no_categories_match),
                modifier = Modifier.padding(start = CategoryTextStart, top = ForgeCinematicSpacing.s8),
                style = ForgeCinematicType.caption,
            )
        }
    }
}

private fun requestCategory(
    focusedCategoryId: MutableState<String?>,
    focusedCategoryRequest: MutableState<String?>,
    id: String?,
) {
    focusedCategoryId.value = id
    focusedCategoryRequest.value = id
}

private fun requestItem(
    focusedItemId: MutableState<String?>,
    focusedItemRequest: MutableState<String?>,
    id: String?,
) {
    focusedItemId.value = id
    focusedItemRequest.value = id
}

private fun requestFirstItem(
    state: ForgeCatalogState,
    items: ForgeCatalogItemSource,
    sortModeDraft: MutableState<CatalogSortMode?>,
    focusedItemId: MutableState<String?>,
    focusedItemIndex: MutableIntState,
    focusedItemRequest: MutableState<String?>,
) {
    if (
        state.projectionPending ||
        sortModeDraft.value != null ||
        items.isEmpty()
    ) {
        return
    }
    requestItem(
        focusedItemId,
        focusedItemRequest,
        items.idAt(
            forgeCatalogFocusIndex(
                items,
                focusedItemId.value,
                focusedItemIndex.intValue,
            ),
        ),
    )
}

private fun requestCategoryEntry(
    categoryIds: List<String>,
    state: ForgeCatalogState,
    lastCategoryId: MutableState<String?>,
    focusedCategoryId: MutableState<String?>,
    focusedCategoryRequest: MutableState<String?>,
) {
    forgeCatalogResolveFocus(
        lastCategoryId.value,
        categoryIds,
        state.selectedCategoryId,
    )?.let { target ->
        requestCategory(focusedCategoryId, focusedCategoryRequest, target.id)
    }
}

private fun closeContextMenu(
    contextItem: MutableState<ForgeCatalogItem?>,
    contextMenuOpenerId: MutableState<String?>,
    contextMenuState: MutableState<TvContextMenuInputState>,
) {
    val itemId = contextItem.value?.id
    contextMenuOpenerId.value = itemId
    contextItem.value = null
    contextMenuState.value = TvContextMenuInputState.Armed
}

private fun handleBack(
    state: ForgeCatalogState,
    callbacks: ForgeCatalogCallbacks,
    catalogFocusManager: FocusManager,
    catalogZone: MutableState<CatalogZone>,
    categoryIds: List<String>,
    lastCategoryId: MutableState<String?>,
    focusedCategoryId: MutableState<String?>,
    focusedCategoryRequest: MutableState<String?>,
) {
    when {
        catalogZone.value == CatalogZone.Filter &&
            state.categorySearchQuery.isNotBlank() ->
            callbacks.searchCategories("")
        catalogZone.value == CatalogZone.Search &&
            state.searchQuery.isNotBlank() ->
            callbacks.search("")
        state.categorySearchQuery.isNotBlank() ->
            callbacks.searchCategories("")
        state.searchQuery.isNotBlank() -> callbacks.search("")
        else -> {
            catalogFocusManager.clearFocus(force = true)
            requestCategoryEntry(
                categoryIds,
                state,
                lastCategoryId,
                focusedCategoryId,
                focusedCategoryRequest,
            )
        }
    }
}

// Measures the content larger by the insets on every side and reports the
// trimmed size, so the content draws out into the surrounding padding.
private fun Modifier.catalogReclaimInsets(
    horizontal: Dp,
    vertical: Dp,
): Modifier {
    // Grows the incoming constraints by twice each inset, then reports the measured size minus
    // those insets and places the child shifted up and left. For example, with 1920×1080 available
    // and 48×27 px insets, the child measures up to 2016×1134, reports 1920×1080 and is placed at
    // (−48, −27).
    return layout { measurable, constraints ->
        val horizontalPx = horizontal.roundToPx()
        // Insets are rounded to whole pixels once, so measuring, reporting and placing all use the
        // same numbers.
        val verticalPx = vertical.roundToPx()
        val padded = measurable.measure(
            constraints.offset(
                horizontal = horizontalPx * 2,
                vertical = verticalPx * 2,
            ),
        )
        // Sizes are clamped at 0, so a child smaller than the insets cannot give a negative size.
        layout(
            width = (
                padded.width -
                    horizontalPx * 2
                ).coerceAtLeast(0),
            height = (
                padded.height -
                    verticalPx * 2
                ).coerceAtLeast(0),
        ) {
            // The negative offset lets the child draw into the parent's padding on all sides.
            padded.place(
                x = -horizontalPx,
                y = -verticalPx,
            )
        }
    }
}

// Radial accent glow anchored at the top edge near the right side.
private fun Modifier.catalogAmbience(
    accent: Color,
    accentSecondary: Color,
): Modifier {
    // Draws a radial gradient behind the content. Its centre sits at 86% of the width on the top
    // edge and its radius is 62% of the width; for a 1000 px wide box that is centre (860, 0) and
    // radius 620. The primary colour at 34% alpha fades to the secondary at 12% alpha halfway out,
    // then to transparent.
    return drawBehind {
        drawRect(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0f to accent.copy(alpha = .34f),
                    .55f to accentSecondary.copy(alpha = .12f),
                    1f to Color.Transparent,
                ),
                center = Offset(
                    x = size.width * .86f,
                    y = 0f,
                ),
                radius = size.width * .62f,
            ),
        )
    }
}

/**
 * Cross-fades between artwork values. A null target draws nothing, so losing artwork fades the old
 * image out.
 */
@Composable
private fun CatalogBackdrop(
    item: ForgeArtwork?,
    onColorsReady: (String, ForgeImageInfo) -> Unit,
    modifier: Modifier,
) {
    // The cross-fade is keyed on the whole artwork value and lasts forgeMotionMs(320), with no
    // delay.
    Crossfade(
        targetState = item,
        modifier = modifier,
        animationSpec = tween(
            durationMillis = forgeMotionMs(320),
            delayMillis = 0,
        ),
        label = "catalog-backdrop",
    ) { target ->
        if (target != null) {
            // Only non-null artwork is drawn. The colour callback is passed through unchanged.
            CatalogBackdropArt(target, onColorsReady)
        }
    }
}

private fun requestFocusOnLaunch(
    requester: FocusRequester,
    scope: CoroutineScope,
) {
    scope.launch {
        requester.requestFocus()
    }
}

private fun onEmptySource(
    items: ForgeCatalogItemSource,
    scope: CoroutineScope,
    requester: FocusRequester,
    state: ForgeCatalogState,
    sortModeDraft: MutableState<CatalogSortMode?>,
    focusedItemId: MutableState<String?>,
    focusedItemIndex: MutableIntState,
    focusedItemRequest: MutableState<String?>,
) {
    if (items.isEmpty()) {
        // No item to focus; move focus to the given requester instead.
        scope.launch {
            requester.requestFocus()
        }
    } else {
        requestFirstItem(
            state,
            items,
            sortModeDraft,
            focusedItemId,
            focusedItemIndex,
            focusedItemRequest,
        )
    }
}

private fun onSortSelected(
    state: ForgeCatalogState,
    callbacks: ForgeCatalogCallbacks,
    sortModeDraft: MutableState<CatalogSortMode?>,
    focusedItemRequest: MutableState<String?>,
    newMode: CatalogSortMode,
) {
    val current = sortModeDraft.value ?: state.sortMode
    if (newMode != current) {
        focusedItemRequest.value = null
        sortModeDraft.value = newMode
        callbacks.sort(newMode)
    }
}

private fun requestFocusOnSort(
    requester: FocusRequester,
    scope: CoroutineScope,
) {
    scope.launch {
        requester.requestFocus()
    }
}

/**
 * Masks the content with a vertical alpha gradient through DstIn. Offscreen compositing limits the
 * mask to this layer, so what lies behind the list is not erased.
 */
private fun Modifier.catalogEdgeFade(canScrollBack: () -> Boolean, top: Dp, bottom: Dp): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            // Content is drawn first, so the DstIn rectangle has pixels to mask.
            drawContent()
            // Fade distances are fractions of the laid-out height, capped at 40% each.
            val h = size.height
            // Zero height would divide by zero below, so nothing is masked then.
            if (h <= 0f) return@drawWithContent
            // The top fade appears only once the content can scroll back. At the top, the gradient
            // starts fully opaque, so the first row is not dimmed.
            val topF = if (canScrollBack()) (top.toPx() / h).coerceIn(0f, 0.4f) else 0f
            // Example: a 500 px tall list with a 22dp bottom fade at density 2 gives 44 px, so the
            // bottom 8.8% fades. A very short list is capped at a 40% fade.
            val botF = (bottom.toPx() / h).coerceIn(0f, 0.4f)
            // The gradient stops are transparent or black, and only their alpha matters to DstIn.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to (if (topF > 0f) Color.Transparent else Color.Black),
                    topF to Color.Black,
                    1f - botF to Color.Black,
                    1f to Color.Transparent,
                ),
                blendMode = BlendMode.DstIn,
            )
        }

/** Provides a bring-into-view spec for vertical catalog lists, using the catalog edge margin as inset. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CatalogScrollSpec(content: @Composable () -> Unit) {
    // The margin is converted to pixels with the current density, and the spec is remembered per
    // inset value.
    val inset = with(LocalDensity.current) { CatalogEdgeMargin.toPx() }
    // A new spec is created only when the inset in pixels changes.
    val spec = remember(inset) { CatalogBringIntoView(inset) }
    // Every lazy list composed inside content uses this spec for bring-into-view scrolling.
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

/** Grid variant of [CatalogScrollSpec]: also given the grid's top padding, its row gap and whether
 *  the grid can scroll back. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CatalogGridScrollSpec(state: LazyGridState, content: @Composable () -> Unit) {
    // Density is read here because every padding the spec needs is given in pixels.
    val d = LocalDensity.current
    // Remembered per density and grid state. The scrolled lambda reads canScrollBackward each time
    // the spec asks, so it is never stale.
    val spec = remember(d, state) {
        with(d) {
            // The lead and gap match the grid's top padding and row spacing, so the spec places
            // rows where the grid actually lays them out.
            CatalogGridBringIntoView(
                leadPx = CatalogGridPadTop.toPx(),
                gapPx = CatalogGridRowGap.toPx(),
                marginPx = CatalogEdgeMargin.toPx(),
                scrolled = { state.canScrollBackward },
            )
        }
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

/** Catalog backdrop: the artwork cross-faded in and masked so it fades out toward the left and
 *  bottom edges. Only panoramic backdrops are shown; other artwork loads invisibly to report its
 *  image info. */
@Composable
private fun CatalogBackdropArt(
    artwork: ForgeArtwork,
    onInfo: (String, ForgeImageInfo) -> Unit,
) {
    // Only Backdrop artwork is shown. Any other kind loads at the small decode size into an
    // invisible image whose success handler records the shape and colours. On success, cached info
    // is reused; otherwise the shape comes from the image size, the colours come from a 16×16
    // thumbnail, and the info is cached before it is reported.
    val context = LocalContext.current
    val fade = forgeMotionMs(320)
    // Decides both the decode size and whether the image is visible at all.
    val isBackdrop = artwork.kind == ForgeArtworkKind.Backdrop
    // Starts from the cached shape, so artwork already seen as panoramic is visible at once. It is
    // reset when the URL changes.
    var backdropShape by remember(artwork.url) { mutableStateOf(CatalogAmbientCache.get(artwork.url)?.shape) }
    // The request is rebuilt only when the URL or the fade length changes.
    val request = remember(artwork.url, fade) {
        // Hardware bitmaps are disabled because pixels are later read back with getPixels, which
        // hardware bitmaps do not allow.
        ImageRequest.Builder(context)
            .data(artwork.url)
            .size(if (isBackdrop) CatalogArtDecodeW else CatalogColorDecodeW, if (isBackdrop) CatalogArtDecodeH else CatalogColorDecodeH)
            .crossfade(fade)
            .allowHardware(false)
            .memoryCacheKey("catalog-art:${artwork.url}:${if (isBackdrop) CatalogArtDecodeW else CatalogColorDecodeW}")
            .build()
    }
    // The success handler runs later, so it calls the latest callback rather than the one captured
    // when the request was made.
    val currentOnInfo by rememberUpdatedState(onInfo)

    // Non-backdrop artwork is loaded into an invisible 1dp image, only to report its info.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = if (isBackdrop)
            Modifier
                .fillMaxSize()
                .alpha(if (backdropShape == ForgeImageShape.Panoramic) 0.92f else 0f)
                .catalogBackdropMask()
        else
            Modifier
                .size(1.dp)
                .alpha(0f),
        placeholder = ColorPainter(Color.Transparent),
        error = ColorPainter(Color.Transparent),
        fallback = ColorPainter(Color.Transparent),
        onSuccess = { success ->
            val hit = CatalogAmbientCache.get(artwork.url)
            val info = hit ?: ForgeImageInfo(
                shape = classifyImageShape(success.result.image.width, success.result.image.height),
                colors = runCatching {
                    // A 16x16 thumbnail gives 256 pixels at stride 16. If this fails,
                    // colors becomes null instead of throwing.
                    val b = success.result.image.toBitmap(16, 16)
                    // Room for exactly 16 × 16 ARGB pixels.
                    val pixels = IntArray(256)
                    // Copies the thumbnail row by row with a stride of 16, so pixel (x, y) lands
                    // at index y × 16 + x.
                    b.getPixels(pixels, 0, 16, 0, 0, 16, 16)
                    // The sampled pixels become the glow colours. Any exception is absorbed by
                    // runCatching, and the colours become null.
                    deriveAmbientColors(pixels)
                }.getOrNull(),
                widthPx = success.result.image.width,
                heightPx = success.result.image.height,
            ).also { CatalogAmbientCache.put(artwork.url, it) }
            backdropShape = info.shape
            currentOnInfo(artwork.url, info)
        },
        contentScale = ContentScale.Crop,
        alignment = Alignment.TopCenter,
    )
}

/**
 * Multiplies two DstIn masks. Horizontally, the art is transparent at the left edge and fully
 * opaque from 55% of the width onward. Vertically, the alpha goes from 0.85 at the top to 0.55 at
 * 45% of the height and to nothing at the bottom. A pixel at half width near the top keeps about
 * 0.91 × 0.85 of its alpha.
 */
private fun Modifier.catalogBackdropMask(): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            // The image is drawn before both masks so they act on it.
            drawContent()
            // Fade the art out toward the left edge, then toward the bottom edge.
            drawRect(
                brush = Brush.horizontalGradient(0f to Color.Transparent, 0.55f to Color.Black),
                blendMode = BlendMode.DstIn,
            )
            // Second mask. Because DstIn multiplies, it stacks with the horizontal fade rather
            // than replacing it.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.85f),
                    0.45f to Color.Black.copy(alpha = 0.55f),
                    1f to Color.Transparent,
                ),
                blendMode = BlendMode.DstIn,
            )
        }

/**
 * Stage header: the marquee title row with the catalog controls, followed by the
 * details for the selected marquee item or category.
 */
@Composable
private fun CatalogStageHeader(
    state: ForgeCatalogState,
    callbacks: ForgeCatalogCallbacks,
    marquee: CatalogMarquee?,
    searchFocus: FocusRequester,
    sortFocus: FocusRequester,
    refreshFocus: FocusRequester,
    filterFocus: FocusRequester,
    onSearchFocused: () -> Unit,
    onSortSelected: (CatalogSortMode) -> Unit,
    onDownToContent: () -> Unit,
    onHeaderButtonFocused: () -> Unit,
) {
    // The fixed height keeps the grid below in place when the marquee switches between an item, a
    // category and nothing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(CatalogMarqueeHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title left + controls right on one row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(CatalogControlHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title comes from the item context or the category's display name.
            val title = when (marquee) {
                is CatalogMarquee.Item -> marquee.context.title
                is CatalogMarquee.Category -> categoryDisplayName(state.kind, marquee.category)
                // An empty title keeps the row and controls in place when there is no marquee.
                null -> ""
            }
            // The weight gives the title all the width the controls leave, so long titles are
            // ellipsised, not pushed off the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = CatalogMarqueeTitle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(ForgeCinematicSpacing.s12))
            CatalogControls(
                state = state,
                callbacks = callbacks,
                searchFocus = searchFocus,
                sortFocus = sortFocus,
                refreshFocus = refreshFocus,
                filterFocus = filterFocus,
                onSearchFocused = onSearchFocused,
                onSortSelected = onSortSelected,
                onDownToContent = onDownToContent,
                onHeaderButtonFocused = onHeaderButtonFocused,
            )
        }
        // Small gap between the title row and the details.
        Spacer(Modifier.height(2.dp))
        // Details for the selected marquee entry.
        Column(
            modifier = Modifier.fillMaxWidth(0.92f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Details match the marquee kind; with no marquee the column stays empty.
            when (marquee) {
                is CatalogMarquee.Item -> MarqueeItemDetails(marquee)
                is CatalogMarquee.Category -> MarqueeCategoryDetails(state, marquee)
                null -> Unit
            }
        }
    }
}

@Composable
private fun MarqueeItemDetails(item: CatalogMarquee.Item) {
    // One row of up to three tags, metadata text, rating and state badges, then an optional
    // one-line plot.
    val context = item.context
    val duration = rememberForgeDuration()
    // The metadata parts are formatted with the duration formatter from rememberForgeDuration.
    val metaParts = context.metaParts(duration)
    Row(
        modifier = Modifier.height(18.dp),
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At most three tags, so the badges leave room for the metadata text.
        item.tags.take(3).forEach { tag ->
            ForgeCinematicBadge(tag)
        }
        if (metaParts.isNotEmpty()) {
            // Weight without fill lets this text shrink and ellipsise without claiming spare
            // width, so the rating and badges after it keep their space.
            Text(
                text = metaParts.joinToString("  ·  "),
                modifier = Modifier.weight(1f, fill = false),
                style = ForgeCinematicType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Shown only when the context has a rating.
        context.rating?.let { rating ->
            Text(
                text = "★ $rating",
                style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.gold),
                maxLines = 1,
            )
        }
        // Favourite and watched badges follow the metadata; Unwatched adds none.
        if (context.favorite) {
            ForgeCinematicBadge(stringResource(R.string.catalog_badge_favorite), kind = ForgeCinematicBadgeKind.Gold)
        }
        when (context.watched) {
            WatchedState.Watched -> ForgeCinematicBadge(
                stringResource(R.string.catalog_badge_watched),
                kind = ForgeCinematicBadgeKind.Success,
            )
            WatchedState.InProgress -> ForgeCinematicBadge(
                stringResource(R.string.catalog_badge_in_progress),
                kind = ForgeCinematicBadgeKind.Accent,
            )
            WatchedState.Unwatched -> Unit
        }
    }
    // The plot gets a single line, because the header has a fixed height.
    context.plot?.let { plot ->
        Text(
            text = plot,
            style = ForgeCinematicType.body.copy(fontSize = 13.sp, lineHeight = 16.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun MarqueeCategoryDetails(
    state: ForgeCatalogState,
    category: CatalogMarquee.Category,
) {
    // The item count is shown only when this category is the selected one and loading has
    // finished, because state.items belongs to the selected category. The connection name is added
    // when it is not blank after trimming.
    val parts = buildList {
        // A focused but unselected category shows no count, since the counted items are not its
        // own.
        if (category.isSelected && !state.loadingItems) {
            add(pluralStringResource(R.plurals.catalog_titles_count, state.items.size, state.items.size))
        }
        // The trimmed name is added only when it is not empty.
        state.connectionName.trim().takeIf { it.isNotEmpty() }?.let(::add)
    }
    // With neither part, no text is drawn.
    if (parts.isNotEmpty()) {
        Text(
            text = parts.joinToString("  ·  "),
            style = ForgeCinematicType.label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Header row of the catalog: search field, sort button and refresh button, with D-pad focus wiring.
// Pressing down on the header buttons moves focus into the content.
@Composable
private fun CatalogControls(
    state: ForgeCatalogState,
    callbacks: ForgeCatalogCallbacks,
    searchFocus: FocusRequester,
    sortFocus: FocusRequester,
    refreshFocus: FocusRequester,
    filterFocus: FocusRequester,
    onSearchFocused: () -> Unit,
    onSortSelected: (CatalogSortMode) -> Unit,
    onDownToContent: () -> Unit,
    onHeaderButtonFocused: () -> Unit
) {
    // Left to right: search field, sort button, refresh button. Left and right moves are chained
    // through their requesters.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Up is cancelled so focus cannot leave the top of the screen. Left goes to the category
        // filter, right to the sort button, and down to the content.
        ForgeTvSearchField(value = state.searchQuery, onValueChange = callbacks.search, label = stringResource(if (state.kind == ForgeCatalogKind.Movies) R.string.catalog_search_movies else R.string.catalog_search_series), identity = "cinematic-${state.kind.name}-search", tvFocusRequester = searchFocus, upFocusRequester = FocusRequester.Cancel, leftFocusRequester = filterFocus, rightFocusRequester = sortFocus, onFocused = onSearchFocused, onMoveDown = onDownToContent, modifier = Modifier.width(CatalogSearchWidth).height(CatalogControlHeight), cinematic = true) { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }
        // Only the first press of D-pad down is taken here, and it moves focus into the content.
        // Up is cancelled, left goes to search and right to refresh.
        CatalogSortButton(mode = state.sortMode, kind = state.kind, focusRequester = sortFocus, onModeSelected = onSortSelected, modifier = Modifier.onFocusChanged { if (it.isFocused) onHeaderButtonFocused() }.focusProperties { up = FocusRequester.Cancel; left = searchFocus; right = refreshFocus }.onPreviewKeyEvent { if (it.isInitialKey(AndroidKeyEvent.KEYCODE_DPAD_DOWN)) { onDownToContent(); true } else false })
        // Disabled while items load, which also makes it unfocusable through canFocus. Right is
        // cancelled so focus stops at this last control.
        CatalogIconButton(contentDescription = stringResource(R.string.catalog_refresh), onClick = callbacks.refresh, enabled = !state.loadingItems, modifier = Modifier.focusRequester(refreshFocus).onFocusChanged { if (it.isFocused) onHeaderButtonFocused() }.focusProperties { up = FocusRequester.Cancel; left = sortFocus; right = FocusRequester.Cancel }.onPreviewKeyEvent { if (it.isInitialKey(AndroidKeyEvent.KEYCODE_DPAD_DOWN)) { onDownToContent(); true } else false }) { tint -> Icon(imageVector = Icons.Filled.Refresh, contentDescription = null, tint = tint) }
    }
}

@Composable
private fun CatalogIconButton(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable (Color) -> Unit
) {
    // The focus flag drives the scale, the fill and the icon tint together.
    var focused by remember { mutableStateOf(false) }
    // Scales by 5% on focus over forgeMotionMs(150).
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.05f else 1f,
        animationSpec = tween(durationMillis = forgeMotionMs(150)),
        label = "catalog-icon-scale"
    )
    // The caller's modifier comes first, so its focus requester and key handling wrap this
    // button's own focus tracking.
    Box(
        modifier = modifier
            .size(CatalogControlHeight)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .alpha(if (enabled) 1f else 0.38f)
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(if (focused) ForgeCinematicColors.focus else ForgeCinematicColors.restFill)
            .semantics { this.contentDescription = contentDescription }
            .focusProperties { canFocus = enabled }
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon lambda gets the tint for the current focus state.
        icon(if (focused) ForgeCinematicColors.textOnFocus else ForgeCinematicColors.text1)
    }
}

/**
 * Maps each sort mode to its label string, and every mode has a branch.
 */
@Composable
private fun catalogSortLabel(mode: CatalogSortMode): String = stringResource(
    when (mode) {
        CatalogSortMode.RecentlyAdded -> R.string.catalog_sort_recent
        CatalogSortMode.OldestAdded -> R.string.catalog_sort_oldest
        CatalogSortMode.TitleAscending -> R.string.catalog_sort_az
        CatalogSortMode.TitleDescending -> R.string.catalog_sort_za
    }
)

@Composable
private fun CatalogSortButton(
    mode: CatalogSortMode,
    kind: ForgeCatalogKind,
    focusRequester: FocusRequester,
    onModeSelected: (CatalogSortMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // menuVisible shows the sort menu. restoreFocus asks for focus back on the button once the
    // menu is gone.
    var menuVisible by remember { mutableStateOf(false) }
    var restoreFocus by remember { mutableStateOf(false) }

    // After the sort menu closes, wait one frame and hand focus back to the sort button.
    LaunchedEffect(restoreFocus) {
        // The effect also runs when the flag is reset to false, and it does nothing in that case.
        if (!restoreFocus) return@LaunchedEffect
        // Waits one frame so the menu is removed before the button is asked to take focus.
        withFrameNanos { }
        // Focus requests can fail while the button is not attached; such failures are ignored.
        try {
            focusRequester.requestFocus()
        } catch (_: Throwable) {
        }
        // Resetting the flag lets the next close trigger the effect again.
        restoreFocus = false
    }

    // The current mode's label appears in the button's content description.
    val modeLabel = catalogSortLabel(mode)
    // The icon receives the tint from CatalogIconButton, so it follows the button's focus colours.
    CatalogIconButton(
        contentDescription = stringResource(R.string.catalog_sort_label, modeLabel),
        icon = { backgroundStyle -> CatalogMaterialIcon.Sort(contentColor = backgroundStyle) },
        onClick = { menuVisible = true },
        modifier = modifier.focusRequester(focusRequester),
    )

    if (menuVisible) {
        // Labels are built in the same order as the modes, so labels[index] matches modes[index].
        val modes = forgeCatalogSortModes()
        val labels = modes.map { catalogSortLabel(it) }
        // initialFocusIndex is the current mode's position in the list, so the menu opens on the
        // active mode. The menu title's eyebrow comes from the catalog kind.
        ForgeCinematicActionMenu(
            title = stringResource(R.string.catalog_sort_menu_title),
            eyebrow = stringResource(
                if (kind == ForgeCatalogKind.Movies) R.string.nav_movies else R.string.nav_series,
            ),
            focusKey = "cinematic-catalog-sort",
            initialInputState = TvContextMenuInputState.Armed,
            onDismiss = {
                menuVisible = false
                restoreFocus = true
            },
            actions = modes.mapIndexed { index, candidate ->
                val selected = candidate == mode
                // The current mode is marked selected. Each action's click handler is remembered
                // per mode and callback.
                ForgeCinematicMenuAction(
                    label = labels[index],
                    selected = selected,
                    onClick = remember(candidate, onModeSelected) {
                        {
                            // The menu closes and focus restore is queued before the callback
                            // runs, so the sort request starts with the menu already hidden.
                            menuVisible = false
                            restoreFocus = true
                            onModeSelected(candidate)
                        }
                    },
                )
            },
            initialFocusIndex = modes.indexOf(mode),
        )
    }
}

@Composable
internal fun CategoryGroupHeader() {
    // Group heading above the real categories, uppercased at runtime and set with wide letter
    // spacing.
    Text(
        text = stringResource(R.string.catalog_categories_header).uppercase(),
        modifier = Modifier.padding(start = CategoryTextStart, top = 12.dp, bottom = 6.dp),
        maxLines = 1,
        style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, letterSpacing = 0.14.em),
    )
}

@Composable
internal fun CatalogCategoryRow(
    kind: ForgeCatalogKind,
    text: String,
    virtual: ForgeCatalogVirtual?,
    selected: Boolean,
    onClick: () -> Unit,
    onManage: (() -> Unit)?,
    id: String,
    modifier: Modifier,
) {
    // A row is a fixed slot for the selection pin, then a focusable pill with an icon and the
    // label. The caller's modifier goes on the pill.
    val c = ForgeCinematicColors
    val reduceMotion = LocalForgeReduceMotion.current
    var focused by remember { mutableStateOf(false) }
    // Focus wins over selection, so a focused selected row shows the focus text colour.
    val textColor = when {
        focused -> c.textOnFocus
        selected -> c.accent
        else -> c.text2
    }
    // Fixed row height keeps the list's item heights uniform.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(CategoryRowHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection pin: left of the focusable pill.
        Box(
            modifier = Modifier.width(CategoryIndicatorSlot),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The pin is drawn only for the selected category; the slot stays empty otherwise, so
            // labels do not shift.
            if (selected) {
                Box(
                    Modifier
                        .width(3.dp)
                        .height(16.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(c.accent),
                )
            }
        }
        // The pill carries the caller's modifier, so focus requests and key handling from the list
        // apply to it. It tracks focus before clipping and filling.
        Row(
            modifier
                .weight(1f)
                .fillMaxHeight()
                .onFocusChanged { focused = it.isFocused }
                .clip(RoundedCornerShape(8.dp))
                .background(if (focused) c.focus else Color.Transparent)
                // The pill advertises selection via semantics.
                .semantics(mergeDescendants = false) { this.selected = selected }
                .categoryManagementPressable(text, id, onClick, onManage)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each virtual kind has its own glyph in the text colour. Real categories show a
            // padlock instead.
            val vis = virtual
            if (vis != null) {
                val glyph = 12.dp
                when (vis) {
                    ForgeCatalogVirtual.All -> ForgeGlyphGrid(textColor, size = glyph)
                    ForgeCatalogVirtual.ContinueWatching -> ForgeGlyphPlay(textColor, size = glyph)
                    ForgeCatalogVirtual.Favorites ->
                        ForgeTvHeartIcon(filled = false, tint = textColor, iconSize = 13.dp)
                    ForgeCatalogVirtual.Watched -> ForgeGlyphCheck(
                        textColor,
                        size = 13.dp,
                        strokeWidth = 1.8.dp,
                    )
                }
            } else {
                // Regular categories show the parental-control padlock.
                val lockType = if (kind == ForgeCatalogKind.Movies) CategoryCatalog.Movies else CategoryCatalog.Series
                // The padlock is scoped by catalog kind and category id.
                TvCategoryPadlock(lockType, id, textColor)
            }
            // Focused or selected rows use SemiBold, others Medium.
            val style = ForgeCinematicType.label.copy(
                color = textColor,
                fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Medium,
            )
            // A focused label scrolls endlessly after 900 ms. Otherwise the label is ellipsised.
            if (focused && !reduceMotion) {
                // Scroll the focused label unless reduced motion is requested.
                Text(
                    text = text,
                    modifier = Modifier.basicMarquee(
                        iterations = Int.MAX_VALUE,
                        initialDelayMillis = 900,
                    ),
                    style = style,
                    maxLines = 1,
                )
            } else {
                Text(
                    text = text,
                    style = style,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun CatalogGridArea(
    state: ForgeCatalogState,
    gridState: LazyGridState,
    itemFocus: FocusRequester,
    itemFocusIndex: Int,
    onItemFocused: (itemKey: String, index: Int) -> Unit,
    onUpFromFirstRow: () -> Unit,
    onLeftFromFirstColumn: () -> Unit,
    onLongClick: ((ForgeCatalogItem, TvContextMenuInputState) -> Unit)?,
    onOpen: (ForgeCatalogItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The grid reads items straight from the state, which is the same source the screen uses for
    // focus.
    val source = state.items
    // Constraints are needed to work out the column count from the space actually available.
    BoxWithConstraints(modifier) {
        // Horizontal padding is taken out of the available width first. For example, 900dp wide
        // gives 892dp of content width.
        val catalogContentWidthDp = (maxWidth - CatalogGridPadH * 2).value.toInt()
        // The column count also sets the first-row and first-column bounds in the key handler.
        val gridColumns = forgeCatalogGridColumns(catalogContentWidthDp)
        // Loading shows the skeleton first. An empty list while a projection is pending shows
        // nothing, so no empty message flashes. An empty list otherwise shows the message, and any
        // other case shows the grid.
        when {
            state.loadingItems ->
                CatalogSkeletonGrid(
                    columns = gridColumns,
                    label = stringResource(
                        if (state.kind == ForgeCatalogKind.Movies) {
                            R.string.catalog_loading_movies
                        } else {
                            R.string.catalog_loading_series
                        },
                    ),
                )
            // Neither the message nor the grid is shown while the projection is still pending.
            source.isEmpty() && state.projectionPending -> Unit
            source.isEmpty() -> {
                // The empty kind from the state chooses the title and body.
                val (emptyTitle, emptyText) = catalogEmptyText(state.kind, forgeCatalogEmptyKind(state))
                CatalogMessage(emptyTitle, emptyText)
            }
            else -> CatalogGridScrollSpec(gridState) {
                // Fixed columns keep the layout in line with the column count used by the key
                // handler.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(gridColumns),
                    modifier = Modifier
                        .fillMaxSize()
                        .catalogEdgeFade(
                            canScrollBack = { gridState.canScrollBackward },
                            top = CatalogEdgeFadeTop,
                            bottom = CatalogEdgeFadeBottom,
                        ),
                    state = gridState,
                    contentPadding = PaddingValues(
                        start = CatalogGridPadH,
                        top = CatalogGridPadTop,
                        end = CatalogGridPadH,
                        bottom = CatalogGridPadBottom,
                    ),
                    verticalArrangement = Arrangement.spacedBy(CatalogGridRowGap),
                    horizontalArrangement = Arrangement.spacedBy(CatalogGridGap),
                ) {
                    // Cells are keyed by item id, so they keep identity and focus when a sort or
                    // filter moves them.
                    items(
                        count = source.size,
                        key = source::idAt,
                    ) { index ->
                        val item = remember(source, index) { source.itemAt(index) }
                        // Click and long-press handlers are remembered per item, so the card does
                        // not get new lambdas on every recomposition.
                        val clickHandler = remember(onOpen, item) { { onOpen(item) } }
                        // Null when the screen has no context-menu handler, which leaves the card
                        // without a long press.
                        val longHandler = remember(onLongClick, item) {
                            onLongClick?.let { handler ->
                                { input: TvContextMenuInputState -> handler(item, input) }
                            }
                        }
                        // Only the target cell carries itemFocus, so requestFocus on it lands on
                        // this cell.
                        val focusFirst = Modifier.then(
                            if (index == itemFocusIndex) Modifier.focusRequester(itemFocus) else Modifier,
                        )
                        // Gaining focus reports the cell's id and index to the screen.
                        val rememberFocus = remember(onItemFocused, item, index) {
                            { focusState: FocusState ->
                                if (focusState.isFocused) onItemFocused(item.id, index)
                            }
                        }
                        // Only KeyDown events are considered. Up from the first row and left from
                        // the first column are consumed and handed out of the grid; every other
                        // key passes on to normal focus movement.
                        val gridKeys = remember(index, gridColumns, onUpFromFirstRow, onLeftFromFirstColumn) {
                            { event: KeyEvent ->
                                // Hands focus out of the grid from the first row or the first column.
                                when {
                                    event.type != KeyEventType.KeyDown -> false
                                    // With 5 columns, indexes 0 to 4 form the first row, so up
                                    // from index 3 leaves the grid while up from index 7 does not.
                                    event.key == Key.DirectionUp && index < gridColumns -> {
                                        onUpFromFirstRow()
                                        true
                                    }
                                    // With 5 columns, indexes 0, 5, 10 and so on start a row, so
                                    // left from index 10 goes to the categories.
                                    event.key == Key.DirectionLeft && index % gridColumns == 0 -> {
                                        onLeftFromFirstColumn()
                                        true
                                    }
                                    else -> false
                                }
                            }
                        }
                        // The focus requester comes first in the modifier chain, followed by focus
                        // reporting and key handling.
                        ForgeCinematicPosterCard(
                            item = item,
                            onClick = clickHandler,
                            onLongClick = longHandler,
                            modifier = focusFirst
                                .onFocusChanged(rememberFocus)
                                .onPreviewKeyEvent(gridKeys),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Virtual categories get localised names; All differs by catalog kind.
 */
@Composable
internal fun categoryDisplayName(kind: ForgeCatalogKind, category: ForgeCatalogCategory): String =
    when (category.virtual) {
        ForgeCatalogVirtual.All -> stringResource(
            if (kind == ForgeCatalogKind.Movies) R.string.catalog_category_all_movies else R.string.catalog_category_all_series,
        )
        ForgeCatalogVirtual.Favorites -> stringResource(R.string.nav_favorites)
        ForgeCatalogVirtual.ContinueWatching -> stringResource(R.string.nav_continue_watching)
        ForgeCatalogVirtual.Watched -> stringResource(R.string.catalog_category_watched)
        // Real categories use their own name unchanged.
        null -> category.name
    }

@Composable
private fun CatalogSkeletonGrid(columns: Int, label: String) {
    // Uses the grid's padding, so the placeholders line up with the cards that replace them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = CatalogGridPadH,
                top = CatalogGridPadTop,
                end = CatalogGridPadH,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The loading label above the placeholders.
        Text(
            text = label,
            style = ForgeCinematicType.label,
            maxLines = 1,
            modifier = Modifier.padding(bottom = ForgeCinematicSpacing.s8),
        )
        // Bottom fade only: canScrollBack is remembered as always false, so no top fade is drawn.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .catalogEdgeFade(canScrollBack = remember { { false } }, top = 0.dp, bottom = 60.dp),
            verticalArrangement = Arrangement.spacedBy(CatalogGridRowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Two rows of placeholder cards.
            repeat(2) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(CatalogGridGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each row holds one equally weighted placeholder per column.
                    repeat(columns) {
                        CatalogSkeletonCard(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun catalogEmptyText(kind: ForgeCatalogKind, empty: ForgeCatalogEmpty): Pair<String, String?> {
    // Chooses the empty title and body by empty kind and catalog kind.
    val isMovies = kind == ForgeCatalogKind.Movies
    return when (empty) {
        ForgeCatalogEmpty.NoResults -> stringResource(R.string.catalog_empty_no_results_title) to
            stringResource(
                if (isMovies) R.string.catalog_empty_no_results_movies else R.string.catalog_empty_no_results_series,
            )
        ForgeCatalogEmpty.NoFavorites -> stringResource(R.string.catalog_empty_no_favorites_title) to
            stringResource(
                if (isMovies) R.string.catalog_empty_no_favorites_movies else R.string.catalog_empty_no_favorites_series,
            )
        ForgeCatalogEmpty.NothingToContinue -> stringResource(R.string.catalog_empty_continue_title) to
            stringResource(
                if (isMovies) R.string.catalog_empty_continue_movies else R.string.catalog_empty_continue_series,
            )
        // NoWatched has a title only; its body is null.
        ForgeCatalogEmpty.NoWatched -> stringResource(R.string.catalog_empty_watched_title) to null
        // NoItems takes both its title and its body from the catalog kind.
        ForgeCatalogEmpty.NoItems -> stringResource(
            if (isMovies) R.string.catalog_empty_items_movies else R.string.catalog_empty_items_series,
        ) to stringResource(
            if (isMovies) R.string.catalog_empty_items_body_movies else R.string.catalog_empty_items_body_series,
        )
    }
}

// Shows a title, an optional body and an optional action button that takes focus
// once the frame has been drawn.
@Composable
fun CatalogMessage(title: String, body: String? = null, actionLabel: String? = null, onAction: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    // The requester is attached only to the action button, which is drawn when both a label and a
    // handler are given.
    val focusRequester = remember { FocusRequester() }
    // Requests focus once after the frame when an action label is given.
    if (actionLabel != null) { LaunchedEffect(Unit) { requestAfterFrame(focusRequester) } }
    Column(modifier.fillMaxSize().padding(ForgeCinematicSpacing.s24), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = ForgeCinematicType.headline.copy(fontSize = 24.sp, lineHeight = 28.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (body != null) { Spacer(Modifier.height(ForgeCinematicSpacing.s6)); Text(body, style = ForgeCinematicType.body, maxLines = 3, overflow = TextOverflow.Ellipsis) }
        // The button is drawn only with both label and handler.
        if (actionLabel != null && onAction != null) { Spacer(Modifier.height(ForgeCinematicSpacing.s16)); ForgeCinematicPrimaryButton(actionLabel, onAction, Modifier.focusRequester(focusRequester)) }
    }
}

@Composable
private fun CatalogContextMenu(
    kind: ForgeCatalogKind,
    item: ForgeCatalogItem,
    state: TvContextMenuInputState,
    onToggleFavorite: () -> Unit,
    onToggleWatched: () -> Unit,
    onDismiss: () -> Unit
) {
    // The subtitle joins the year and the star rating. When both are missing, the subtitle is null
    // rather than empty.
    val overview = listOfNotNull(item.year?.toString(), forgeCatalogRatingLabel(item.rating, null)?.let { "★ $it" })
        .joinToString("  ·  ").ifEmpty { null }
    // The collection action is built for the item as a movie or a series. listOfNotNull appends it
    // only when it is not null.
    val collectionAction = forgeCollectionMenuAction(
        ref = CollectionItemRef(
            CollectionItemType.Movie.takeIf { kind == ForgeCatalogKind.Movies }
                ?: CollectionItemType.Series,
            item.id
        ),
        title = item.title,
        imageUrl = item.imageUrl,
        onOpen = onDismiss
    )
    // The item id serves as the focus key. The favourite and watched labels flip with the item's
    // state.
    ForgeCinematicActionMenu(
        eyebrow = stringResource(
            if (kind == ForgeCatalogKind.Movies) R.string.catalog_actions_movie
            else R.string.catalog_actions_series
        ),
        title = item.title,
        focusKey = item.id,
        initialInputState = state,
        onDismiss = onDismiss,
        actions = listOf(
            ForgeCinematicMenuAction(
                label = stringResource(
                    if (item.favorite) R.string.catalog_action_remove_favorite
                    else R.string.catalog_action_add_favorite
                ),
                onClick = onToggleFavorite,
                icon = { tint -> ForgeTvHeartIcon(filled = item.favorite, tint = tint, iconSize = 18.dp) },
                status = if (item.favorite) stringResource(R.string.catalog_badge_favorite) else null,
                statusColor = ForgeCinematicColors.gold
            ),
            ForgeCinematicMenuAction(
                label = stringResource(
                    if (item.watched == WatchedState.Watched) R.string.catalog_action_mark_unwatched
                    else R.string.catalog_action_mark_watched
                ),
                onClick = onToggleWatched,
                icon = { tint ->
                    ForgeTvEyeIcon(closed = item.watched == WatchedState.Unwatched, tint = tint, iconSize = 19.dp)
                },
                status = when (item.watched) {
                    // Watched and in-progress items show a status; unwatched ones show none.
                    WatchedState.Watched -> stringResource(R.string.catalog_badge_watched)
                    WatchedState.InProgress -> stringResource(R.string.catalog_badge_in_progress)
                    WatchedState.Unwatched -> null
                },
                statusColor = if (item.watched == WatchedState.Watched) ForgeCinematicColors.success
                else ForgeCinematicColors.accent
            )
        ) + listOfNotNull(collectionAction),
        subtitle = overview,
        tags = item.tags,
        artworkUrl = item.imageUrl
    )
}

/**
 * True only for the initial key-down of the given code. Held-key repeats, which have a non-zero
 * repeat count, and key-up events return false.
 */
internal fun KeyEvent.isInitialKey(keyCode: Int): Boolean =
    nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN && nativeKeyEvent.keyCode == keyCode && nativeKeyEvent.repeatCount == 0
