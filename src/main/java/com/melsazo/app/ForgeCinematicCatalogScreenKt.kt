package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val CatalogPadStart = 20.dp

private val CatalogPadEnd = ForgeTvSafeArea.horizontal

private val CatalogPadTop = 20.dp

private val CatalogPadBottom = ForgeTvSafeArea.vertical

private val CatalogIndexWidth = 284.dp

private val CatalogColumnGap = 32.dp

private val CatalogBackdropHeight = 260.dp

private val CatalogAmbientFallback = ForgeAmbientColors(primary = ForgeCinematicColors.primary, secondary = ForgeCinematicColors.secondary)

/**
 * Declared at file level, so the cache outlives this composable and is shared by every catalog
 * instance.
 */
private val CatalogAmbientCache = ForgeAmbientCache()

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
    val prefs = LocalForgeGeneralPreferences.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val connectionKey = state.connectionKey
    val categoryList = rememberLazyListState(
        initialFirstVisibleItemIndex = restore?.categoryIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restore?.categoryOffset ?: 0
    )
    val grid = rememberLazyGridState(
        initialFirstVisibleItemIndex = restore?.itemIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restore?.itemOffset ?: 0
    )
    val searchFocus = remember { FocusRequester() }
    val filterFocus = remember { FocusRequester() }
    val sortFocus = remember { FocusRequester() }
    val displayFocus = remember { FocusRequester() }
    val categoryFocus = remember { FocusRequester() }
    val itemFocus = remember { FocusRequester() }
    // State below is keyed on connectionKey, so switching connections resets zone, focus targets
    // and pending requests.
    val zone = remember(connectionKey) { mutableStateOf(CatalogZone.Categories) }
    val focusedCategoryId = remember(connectionKey) { mutableStateOf<String?>(null) }
    val categoryTargetId = remember(connectionKey) { mutableStateOf<String?>(null) }
    val pendingCategoryId = remember(connectionKey) { mutableStateOf<String?>(null) }
    val focusedItemId = remember(connectionKey) { mutableStateOf(restore?.focusedItemId) }
    val focusedItemIndex = remember(connectionKey) { mutableIntStateOf(restore?.itemIndex ?: 0) }
    val itemTargetId = remember(connectionKey) { mutableStateOf(restore?.focusedItemId) }
    val pendingItemId = remember(connectionKey) { mutableStateOf<String?>(null) }
    val contextItem = remember(connectionKey) { mutableStateOf<ForgeCatalogItem?>(null) }
    val contextInput = remember(connectionKey) { mutableStateOf(TvContextMenuInputState.Armed) }
    val contextRestoreId = remember(connectionKey) { mutableStateOf<String?>(null) }
    val pendingSort = remember(connectionKey) { mutableStateOf<CatalogSortMode?>(null) }
    val visibleCategories =
        remember(state.categories, state.categorySearchQuery) {
            forgeCatalogFilterCategories(forgeCatalogOrderedCategories(state.categories), state.categorySearchQuery)
        }
    val categoryIds =
        remember(visibleCategories) { visibleCategories.map { it.id } }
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

    fun requestCategoryEntry() {
        val target = forgeCatalogResolveFocus(focusedCategoryId.value, categoryIds, state.selectedCategoryId) ?: return
        requestCategory(target.id)
    }

    fun requestFirstItem() {
        if (state.projectionPending || items.isEmpty()) return
        // While a sort is pending, the current index will not survive the reorder, so entry goes
        // to the first item.
        val index = if (pendingSort.value != null) 0 else forgeCatalogFocusIndex(items, itemTargetId.value, focusedItemIndex.intValue)
        requestItem(items.idAt(index))
    }

    // Closes the menu and hands focus back to the item it was opened on.
    fun closeContextMenu() {
        // The id is saved before contextItem is cleared, since clearing loses it.
        contextRestoreId.value = contextItem.value?.id
        contextItem.value = null
        contextInput.value = TvContextMenuInputState.Armed
    }

    val categoryFocusId = forgeCatalogResolveFocus(categoryTargetId.value, categoryIds, state.selectedCategoryId)?.id
    val itemFocusIndex = remember(items, itemTargetId.value) { forgeCatalogFocusIndex(items, itemTargetId.value) }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on restoreCategoryId so a new restore request is honored once again.
    val categoryRestored = remember(restoreCategoryId) { mutableStateOf(false) }

    // The requested category is restored once, as soon as the window has focus.
    LaunchedEffect(restoreCategoryId, windowFocused) {
        if (restoreCategoryId != null && windowFocused && !categoryRestored.value) {
            categoryRestored.value = true
            val target = forgeCatalogResolveFocus(restoreCategoryId, categoryIds, state.selectedCategoryId)
            if (target == null) {
                filterFocus.requestAfterFrame()
            } else {
                requestCategory(target.id)
            }
        }
    }

    // Once a requested sort is applied, focus starts again at the first item.
    LaunchedEffect(pendingSort.value, state.sortMode, items, state.projectionPending) {
        // The sort counts as applied once state reports the requested mode and the projection has
        // finished. pendingSort is cleared even when the list is empty.
        if (pendingSort.value == state.sortMode && !state.projectionPending) {
            val id = if (items.isEmpty()) null else items.idAt(0)
            focusedItemIndex.intValue = 0
            itemTargetId.value = id
            if (id != null) {
                focusedItemId.value = null
                grid.requestScrollToItem(0)
                // Focus is moved only if the grid already held it. Otherwise only the target is
                // updated.
                if (zone.value == CatalogZone.Grid) requestItem(id)
            }
            pendingSort.value = null
        }
    }

    // Focus is queued rather than requested directly because the category row may not be composed
    // yet. If the target no longer resolves, focus goes to the filter field. If it resolves to a
    // different id, the request is re-queued with that id, and the effect restarts on the new key.
    LaunchedEffect(pendingCategoryId.value, categoryIds) {
        val target = pendingCategoryId.value ?: return@LaunchedEffect
        val focus = forgeCatalogResolveFocus(target, categoryIds, state.selectedCategoryId)
        if (focus == null) {
            pendingCategoryId.value = null
            filterFocus.requestAfterFrame()
            return@LaunchedEffect
        }
        if (focus.id != target) {
            requestCategory(focus.id)
            return@LaunchedEffect
        }
        if (categoryList.layoutInfo.visibleItemsInfo.none { it.index == focus.index }) {
            categoryList.scrollToItem(focus.index)
        }
        // Waits until the row is actually in the visible layout, then one more frame, so
        // requestFocus lands on an attached node.
        snapshotFlow { categoryList.layoutInfo.visibleItemsInfo.any { it.index == focus.index } }.first { it }
        withFrameNanos {}
        // The list or the pending request may have changed during the suspensions above, so focus
        // is taken only if the same id is still pending and still sits at the same index.
        if (pendingCategoryId.value == focus.id && categoryIds.getOrNull(focus.index) == focus.id) {
            categoryFocus.requestFocus()
            pendingCategoryId.value = null
        }
    }

    // Mirrors the category path for the grid. While a projection is pending, the item list is not
    // final, so nothing is resolved yet. An empty list sends focus to search.
    LaunchedEffect(pendingItemId.value, items, state.projectionPending) {
        if (state.projectionPending) return@LaunchedEffect
        val target = pendingItemId.value ?: return@LaunchedEffect
        if (items.isEmpty()) {
            pendingItemId.value = null
            searchFocus.requestAfterFrame()
            return@LaunchedEffect
        }
        val index = forgeCatalogFocusIndex(items, target, focusedItemIndex.intValue)
        val id = items.idAt(index)
        if (id != target) {
            requestItem(id)
            return@LaunchedEffect
        }
        if (grid.layoutInfo.visibleItemsInfo.none { it.index == index }) grid.scrollToItem(index)
        snapshotFlow { grid.layoutInfo.visibleItemsInfo.any { it.index == index } }.first { it }
        withFrameNanos {}
        // The index check guards against the list having shrunk while this effect was suspended.
        if (pendingItemId.value == id && index < items.size && items.idAt(index) == id) {
            itemFocus.requestFocus()
            pendingItemId.value = null
        }
    }

    val previousSelection = remember(connectionKey) { mutableStateOf<String?>(null) }

    // Runs only when the selected category actually changes. previousSelection records the last
    // value handled, so recompositions with the same selection do nothing.
    LaunchedEffect(connectionKey, state.selectedCategoryId, state.projectionPending) {
        if (state.projectionPending) return@LaunchedEffect
        val previous = previousSelection.value
        if (previous == state.selectedCategoryId) return@LaunchedEffect
        previousSelection.value = state.selectedCategoryId
        // If the previously selected category no longer exists, the change came from the category
        // list itself, so scroll position and focus are left alone.
        if (previous != null && state.categories.none { it.id == previous }) return@LaunchedEffect
        // A restore snapshot applies only to the category it was taken in. Any other selection
        // starts the grid at the top and drops the snapshot.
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
        // Saved positions are clamped to zero so a negative index or offset is never passed to
        // scrollToItem.
        categoryList.scrollToItem(
            restore.categoryIndex.coerceAtLeast(0),
            restore.categoryOffset.coerceAtLeast(0),
        )
        grid.scrollToItem(restore.itemIndex.coerceAtLeast(0), restore.itemOffset.coerceAtLeast(0))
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
        consumeRestore()
    }

    // If the focused category is filtered out while the list holds focus, focus moves to the
    // resolved fallback or, with no categories, to the filter field.
    LaunchedEffect(visibleCategories, focusedCategoryId.value, zone.value) {
        if (zone.value == CatalogZone.Categories && focusedCategoryId.value != null && focusedCategoryId.value !in categoryIds) {
            if (categoryIds.isEmpty()) {
                filterFocus.requestAfterFrame()
            } else {
                forgeCatalogResolveFocus(null, categoryIds, state.selectedCategoryId)?.let { requestCategory(it.id) }
            }
        }
    }

    // Same recovery for the grid when the focused item disappears. The last focused index guides
    // the replacement.
    LaunchedEffect(items, focusedItemId.value, zone.value, state.projectionPending) {
        if (state.projectionPending) return@LaunchedEffect
        if (zone.value == CatalogZone.Grid && focusedItemId.value != null && items.indexOfId(focusedItemId.value) < 0) {
            if (items.isEmpty()) searchFocus.requestAfterFrame() else requestItem(items.idAt(forgeCatalogFocusIndex(items, null, focusedItemIndex.intValue)))
        }
    }

    // After the menu closes, focus returns to its item only if that item is still listed. The id
    // is consumed either way.
    LaunchedEffect(contextRestoreId.value, items, state.projectionPending) {
        if (state.projectionPending) return@LaunchedEffect
        val restoreId = contextRestoreId.value ?: return@LaunchedEffect
        contextRestoreId.value = null
        if (items.indexOfId(restoreId) >= 0) requestItem(restoreId)
    }

    val currentSelected = rememberUpdatedState(state.selectedCategoryId)
    val currentFocused = rememberUpdatedState(focusedCategoryId.value)

    // A focused category is selected after focus has rested on it for a moment.
    LaunchedEffect(focusedCategoryId.value, selectCategoryOnFocus) {
        val target = focusedCategoryId.value
        if (!selectCategoryOnFocus || target == null) return@LaunchedEffect
        // Dwell time before committing a category, e.g. moving across three rows within 350 ms
        // selects only the last one. A focus change restarts this effect and cancels the delay.
        delay(350)
        // Reads current values through rememberUpdatedState, since the keys alone do not track the
        // selected category.
        if (forgeCatalogShouldCommitCategory(selectCategoryOnFocus, target, currentFocused.value, currentSelected.value)) {
            callbacks.selectCategory(target)
        }
    }

    // Back is intercepted only while there is a query or a search or filter zone to leave. An open
    // context menu handles back itself.
    val backEnabled = callbacks.interactive && contextItem.value == null &&
        (state.searchQuery.isNotBlank() ||
            state.categorySearchQuery.isNotBlank() ||
            zone.value == CatalogZone.Search ||
            zone.value == CatalogZone.Filter)
    BackHandler(enabled = backEnabled) {
        if (state.categorySearchQuery.isNotBlank()) callbacks.searchCategories("")
        focusManager.clearFocus()
        requestCategoryEntry()
    }

    val memo = remember(connectionKey) { ForgeCatalogMetaMemo() }
    // Only a grid-focused item drives the marquee and metadata. Focus in other zones yields null.
    val focusedItem = remember(items, focusedItemId.value, zone.value) {
        if (zone.value == CatalogZone.Grid) items.indexOfId(focusedItemId.value).takeIf { it >= 0 }?.let { items.itemAt(it) } else null
    }
    val cachedEntry = remember(connectionKey) { mutableStateOf<Pair<String, CachedMediaMetadata?>?>(null) }

    // A memo hit applies immediately. Otherwise a 220 ms pause keeps fast scrolling from firing a
    // lookup for every item passed.
    LaunchedEffect(focusedItem?.id, metadataLookup) {
        val item = focusedItem ?: return@LaunchedEffect
        if (metadataLookup == null) return@LaunchedEffect
        if (memo.contains(item.id)) {
            cachedEntry.value = item.id to memo.get(item.id)
        } else {
            delay(220)
            val metadata = try {
                metadataLookup.lookup(state.kind.metadataType, item.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // A failed lookup is stored as null as well, so the panel shows no metadata rather
            // than stale data.
            memo.put(item.id, metadata)
            cachedEntry.value = item.id to metadata
        }
        // Enrichment starts only after focus has stayed 600 ms longer, and each emitted value
        // replaces the memo entry.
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

    // The pair carries the item id so metadata from a previously focused item is never shown for
    // the current one.
    val cachedMetadata = cachedEntry.value?.takeIf { it.first == focusedItem?.id }?.second

    val settledItemId = remember(connectionKey) { mutableStateOf<String?>(null) }

    // Artwork follows focus only after it has rested 320 ms. Until then the panel gets no focused
    // item.
    LaunchedEffect(focusedItem?.id) {
        delay(320)
        settledItemId.value = focusedItem?.id
    }

    val artwork =
        forgeCatalogPanelArtwork(
            focusedItem?.takeIf { it.id == settledItemId.value },
            cachedMetadata,
            prefs.dynamicBackground,
        )
    val ambientInfo = remember(connectionKey) { mutableStateOf<Pair<String, ForgeImageInfo>?>(null) }
    val heldColors = remember(connectionKey) { mutableStateOf<ForgeAmbientColors?>(null) }

    // Known artwork colors apply at once; otherwise the previous glow is held briefly before falling back.
    LaunchedEffect(artwork?.url, ambientInfo.value) {
        val url = artwork?.url
        val info =
            if (url != null) {
                // Colors reported by the backdrop for this exact url win. Otherwise the shared
                // cache is checked.
                ambientInfo.value?.takeIf { it.first == url }?.second ?: CatalogAmbientCache.get(url)
            } else {
                null
            }
        if (url == null) {
            heldColors.value = null
        } else if (info != null) {
            heldColors.value = info.colors
        } else {
            // Keeps the previous glow while the new image loads. A backdrop report changes
            // ambientInfo, restarts the effect and cancels this wait. After 1.5 s the fallback
            // colors apply.
            delay(1500)
            heldColors.value = null
        }
    }

    val colors = heldColors.value ?: CatalogAmbientFallback
    val motionMs = forgeMotionMs(320)
    val glowPrimary by animateColorAsState(colors.primary, tween(motionMs), label = "catalog-glow-primary")
    val glowSecondary by animateColorAsState(colors.secondary, tween(motionMs), label = "catalog-glow-secondary")

    // Falls back to the full category list so the marquee still shows the selection when the
    // category search hides it.
    val selectedCategory =
        visibleCategories.firstOrNull { it.id == state.selectedCategoryId }
            ?: state.categories.firstOrNull { it.id == state.selectedCategoryId }
    val focusedCategory =
        if (zone.value == CatalogZone.Categories) visibleCategories.firstOrNull { it.id == focusedCategoryId.value } else null

    Box(
        modifier = modifier
            .catalogReclaimInsets(ForgeTvSafeArea.horizontal, ForgeTvSafeArea.vertical)
            .fillMaxSize()
            .background(ForgeCinematicColors.bg)
            .catalogAmbience(glowPrimary, glowSecondary),
        contentAlignment = Alignment.TopStart,
    ) {
        CatalogBackdrop(
            artwork,
            { url: String, info: ForgeImageInfo -> ambientInfo.value = url to info },
            Modifier
                .align(Alignment.TopEnd)
                .fillMaxWidth(0.64f)
                .height(CatalogBackdropHeight),
        )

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
                    focusedCategoryId.value = id
                    categoryTargetId.value = id
                    pendingCategoryId.value = null
                },
                { scope.launch { filterFocus.requestAfterFrame() } },
                {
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

            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Marquee priority is the focused item, then the focused category, then the
                // selected category.
                val marquee: CatalogMarquee? =
                    if (focusedItem != null) {
                        CatalogMarquee.Item(forgeCatalogContext(focusedItem, cachedMetadata), focusedItem.tags)
                    } else if (focusedCategory != null) {
                        CatalogMarquee.Category(focusedCategory, focusedCategory.id == state.selectedCategoryId)
                    } else {
                        selectedCategory?.let { CatalogMarquee.Category(it, true) }
                    }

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
                        // A queued item request is dropped so it cannot fire against the list
                        // before resorting.
                        pendingItemId.value = null
                        callbacks.setSortMode(mode)
                    },
                    {
                        if (items.isEmpty()) {
                            requestCategoryEntry()
                        } else {
                            requestFirstItem()
                        }
                    },
                    { zone.value = CatalogZone.Header },
                )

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

                CatalogGridArea(
                    state,
                    grid,
                    itemFocus,
                    itemFocusIndex,
                    { id: String, index: Int ->
                        zone.value = CatalogZone.Grid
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

    // The menu is hidden rather than cleared when interaction stops or a projection starts. It
    // reappears if both conditions clear.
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
                // Any state other than Watched is set to watched. Watched is set to unwatched.
                callbacks.setWatched(menuItem.id, menuItem.watched != WatchedState.Watched)
                closeContextMenu()
            },
            ::closeContextMenu,
        )
    }
}
