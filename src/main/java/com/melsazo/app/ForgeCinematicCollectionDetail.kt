/*
 * Shows one user collection as a TV grid of cards, filtered by item type, with an item menu,
 * drag-free reordering and removal. The outer composable observes all collections of the
 * connection through the gateway and picks the one with collectionId. While the list is loading it
 * shows a skeleton. When the list has loaded without that id, it shows a not-found text and runs
 * onDeleted. CollectionDetailContent builds rows from the catalog, narrows them to the filter, and
 * while a reorder session runs it shows them in the session's preview order. Focus moves through a
 * key plus generation counter that a LaunchedEffect turns into a scroll and a focus request, and
 * confirmMove merges the shown order back into the full order before writing it.
 */
package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.collections.UserCollection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One collection's detail: its items in a grid, filtered by type. OK opens an item (details for
 * movies and series, playback for channels), holding OK opens its menu (open or watch, move,
 * remove). A move steps the item with the D-pad among the shown items, OK saves and Back cancels.
 * When the collection disappears, [onDeleted] runs.
 */
@Composable
fun ForgeCinematicCollectionDetail(
    connectionId: ConnectionId,
    connectionType: ConnectionType?,
    collectionId: CollectionId,
    gateway: ForgeCollectionsGateway,
    catalog: ForgeCollectionCatalog,
    callbacks: ForgeCollectionItemCallbacks,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onDeleted: () -> Unit = {},
    focusItem: CollectionItemRef? = null,
    filterName: String? = null,
    onFilter: (String) -> Unit = {},
) {
    // The general preferences give reduceMotion for the theme here; the content reads them again
    // for the dynamic background.
    val prefs = LocalForgeGeneralPreferences.current
    ForgeTvCinematicTheme(reduceMotion = prefs.reduceMotion) {
        // The flow is created again only when the gateway or connection changes. The initial null
        // means the collections are not loaded yet, which is not the same as an empty list.
        val collections by remember(gateway, connectionId) { gateway.observe(connectionId) }
            .collectAsState(initial = null)
        // Copying the delegated value into a local val lets the null checks below smart-cast it.
        val loaded = collections
        // This is null in two cases: while loading, and after loading when no collection has this
        // id.
        val collection = loaded?.firstOrNull { it.id == collectionId }
        // Loaded, but the collection is gone: it was deleted, so the detail closes.
        LaunchedEffect(loaded != null && collection == null) {
            // The effect key is a Boolean, so the block reruns only when the condition flips. The
            // check inside skips the first run, where the key is still false.
            if (loaded != null && collection == null) onDeleted()
        }
        // This handler is enabled only while no content is shown; CollectionDetailContent
        // registers its own Back handlers once a collection is found.
        BackHandler(enabled = collection == null) { onBack() }
        if (collection == null) {
            Box(modifier.fillMaxSize().background(ForgeCinematicColors.bg), contentAlignment = Alignment.Center) {
                if (loaded == null) {
                    // A null list means loading, so a grid skeleton is shown through
                    // ForgeDelayedReveal.
                    ForgeDelayedReveal { ForgeCollectionsGridSkeleton(Modifier.fillMaxSize()) }
                } else {
                    // The list has loaded but holds no collection with this id, so only the
                    // message is shown.
                    Text(stringResource(R.string.collection_not_found), style = ForgeCinematicType.body)
                }
            }
        } else {
            // The arguments are positional, so their order must follow the parameter list of
            // CollectionDetailContent.
            CollectionDetailContent(
                connectionId, connectionType, collection, gateway, catalog, callbacks, onBack, modifier,
                focusItem, filterName, onFilter,
            )
        }
    }
}

/**
 * Owns all screen state: filter, rows, move session, focus requests, item menu and feedback. It
 * hands that state to the key handler, the cards and the menu actions, which change it only
 * through MutableState objects.
 */
@Composable
private fun CollectionDetailContent(
    connectionId: ConnectionId,
    connectionType: ConnectionType?,
    collection: UserCollection,
    gateway: ForgeCollectionsGateway,
    catalog: ForgeCollectionCatalog,
    callbacks: ForgeCollectionItemCallbacks,
    onBack: () -> Unit,
    modifier: Modifier,
    focusItem: CollectionItemRef?,
    filterName: String?,
    onFilter: (String) -> Unit,
) {
    val prefs = LocalForgeGeneralPreferences.current
    val scope = rememberCoroutineScope()
    // The offered filters depend only on the connection type, so they are recomputed only when it
    // changes.
    val offered = remember(connectionType) { forgeCollectionFilters(connectionType) }
    // The filter is stored by enum name, which onFilter also receives as item.name. An unknown or
    // null name falls back to All.
    val saved = ForgeCollectionFilter.entries.firstOrNull { it.name == filterName } ?: ForgeCollectionFilter.All
    // The grid, the empty text and the selected button all use this result, not the saved choice
    // directly.
    val filter = forgeCollectionEffectiveFilter(saved, offered)
    // These rows hold every item of the collection, unfiltered. confirmMove needs the full list to
    // rebuild the whole order.
    val rows = remember(collection, catalog) { forgeCollectionItemRows(collection, catalog) }
    // The move session holds item keys in the order of the shown items.
    val moveSession = remember(collection.id, filter) { mutableStateOf<ForgeReorderSession<String>?>(null) }
    // This stays true while a reorder write is in flight; Back and confirmMove check it.
    val committing = remember(collection.id) { mutableStateOf(false) }
    val shownRows = remember(rows, filter) { forgeFilterCollectionItems(rows, filter) }
    val session = moveSession.value
    // While moving, the preview decides the order of the shown items.
    val visibleRows = remember(shownRows, session) {
        if (session == null) {
            shownRows
        } else {
            val byKey = shownRows.associateBy { it.key }
            session.preview.mapNotNull { byKey[it] }
        }
    }
    // These keys follow the grid's item order, so a key's index here is its grid index.
    val visibleKeys = remember(visibleRows) { visibleRows.map { it.key } }
    // The counts cover all entries, not just the filtered ones, and are recomputed only when the
    // entries change.
    val counts = remember(collection.entries) { forgeCollectionCounts(collection) }
    val feedback = rememberCollectionFeedback()
    // One FocusRequester per item key, created when a card is first composed and reused after
    // that. Entries are not removed here.
    val itemFocus = remember { HashMap<String, FocusRequester>() }
    val filterFocus = remember { FocusRequester() }
    // This starts at the item named by the route and resets when the collection id changes.
    val focusedKey = remember(collection.id) { mutableStateOf(focusItem?.let(::forgeCollectionItemKey)) }
    val itemHasFocus = remember { mutableStateOf(false) }
    // The requested key pairs with focusGeneration; requestItemFocus sets both.
    val focusRequestKey = remember { mutableStateOf<String?>(null) }
    val focusGeneration = remember { mutableIntStateOf(0) }
    // Zero means the header has never been asked for focus; the header effect skips that value.
    val headerGeneration = remember { mutableIntStateOf(0) }
    // Set when a removal starts. It holds the shown keys from before the removal and the removed
    // key.
    var pendingFocus by remember { mutableStateOf<DetailPendingFocus?>(null) }
    // The open menu's row plus the input state it was opened with (armed by the menu key or a long
    // press).
    var itemMenu by remember { mutableStateOf<Pair<ForgeCollectionItemRow, TvContextMenuInputState>?>(null) }
    val gridState = rememberLazyGridState()
    // These strings are resolved during composition because the callbacks and coroutines that
    // announce them run outside it.
    val unavailableText = stringResource(R.string.collection_unavailable_hint)
    val orderSaved = stringResource(R.string.collections_feedback_order_saved)
    val moveCancelled = stringResource(R.string.collections_feedback_move_cancelled)
    val failedText = stringResource(R.string.collections_feedback_failed)

    // Asking again for the same key still runs this, since the generation moves on.
    LaunchedEffect(focusGeneration.intValue) {
        // With no key requested, the effect does nothing.
        val key = focusRequestKey.value ?: return@LaunchedEffect
        // A key no longer shown, for example because the filter changed, gives -1 and nothing is
        // focused.
        val index = visibleKeys.indexOf(key)
        if (index < 0) return@LaunchedEffect
        // The grid scrolls only when the target card is not laid out, so a visible card is focused
        // without the grid moving.
        if (gridState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            gridState.scrollToItem(index)
        }
        // Waiting one frame lets the scrolled-to card compose and attach its FocusRequester before
        // focus is requested.
        withFrameNanos { }
        // requestFocus throws when the requester is not attached to a node. runCatching makes that
        // a no-op, as does a missing map entry.
        runCatching { itemFocus[key]?.requestFocus() }
    }
    // Up from the first row, or nothing left to focus: the filters take focus.
    LaunchedEffect(headerGeneration.intValue) {
        // This skips the first composition, so opening the screen does not pull focus to the
        // filters.
        if (headerGeneration.intValue == 0) return@LaunchedEffect
        itemHasFocus.value = false
        // filterFocus is attached only to the selected filter button, and only while filter
        // buttons are drawn instead of the move banner. If none is attached, the request fails
        // quietly.
        runCatching { filterFocus.requestFocus() }
    }
    // First focus: the item the route names, else the first shown item, else the filters.
    LaunchedEffect(collection.id) {
        // Waits one frame so the grid and the filter buttons are laid out before the first
        // request.
        withFrameNanos { }
        // The route's item is used only if the current filter still shows it. For example, a movie
        // key with the Live filter falls back to the first shown key.
        val key = focusedKey.value?.takeIf { it in visibleKeys } ?: visibleKeys.firstOrNull()
        if (key != null) {
            // Focus goes through the generation effect, so the grid scrolls to the item when it is
            // off screen.
            focusRequestKey.requestItemFocus(focusGeneration, key)
        } else {
            runCatching { filterFocus.requestFocus() }
        }
    }
    // After a removal, focus moves to a neighbour once the list has changed.
    LaunchedEffect(visibleKeys) {
        // This runs on every change to the shown keys, but it acts only while a removal is
        // pending.
        val pending = pendingFocus ?: return@LaunchedEffect
        // If the keys still equal the snapshot, the removal has not reached the observed
        // collection yet, so the request stays pending.
        if (pending.before == visibleKeys) return@LaunchedEffect
        pendingFocus = null
        // The neighbour is chosen from the keys before and after the change and the key that had
        // focus.
        val next = forgeCollectionsFocusAfterChange(pending.before, visibleKeys, pending.focusedKey)
        if (next != null) {
            focusedKey.value = next
            focusRequestKey.requestItemFocus(focusGeneration, next)
        } else {
            // With no neighbour, for example after the last item goes, focus moves to the filters.
            headerGeneration.intValue += 1
        }
    }

    // This handler is enabled only during a move. It takes priority over the plain Back below,
    // which is disabled at the same time.
    BackHandler(enabled = session != null) {
        // A save in flight cannot be cancelled; the session ends when it reports back.
        if (!committing.value) {
            // Ending the session makes visibleRows fall back to the stored order at once; nothing
            // is written.
            moveSession.value = null
            // The cancel message is announced only when the preview differs from the starting
            // order.
            if (session?.changed == true) feedback.announce(moveCancelled)
            // Focus returns to the item that was being moved.
            session?.let { focusRequestKey.requestItemFocus(focusGeneration, it.key) }
        }
    }
    // Outside a move, Back leaves the detail.
    BackHandler(enabled = session == null) { onBack() }

    val backdrop = rememberCollectionBackdrop(collection, catalog)
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // With dynamic background on, the tint is derived from the collection id, so each
        // collection keeps its own colour; otherwise a neutral tint is used.
        ForgeCollectionAmbience(
            if (prefs.dynamicBackground) forgeCollectionTint(collection.id) else ForgeCollectionNeutralTint,
        )
        // The backdrop image is hidden during a move as well as when dynamic background is off.
        if (prefs.dynamicBackground && session == null) {
            ForgeCollectionStageBackdrop(
                backdrop.value,
                Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .alpha(0.55f),
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = ForgeCinematicSpacing.safeHorizontal,
                    top = ForgeCollectionDetailLayout.SafeTopDp.dp,
                    end = ForgeCinematicSpacing.safeHorizontal,
                    bottom = 18.dp,
                ),
        ) {
            // The hero block has a fixed height with its content pushed to the bottom, so the
            // actions row and the grid start at the same place for every collection.
            Column(
                modifier = Modifier.height(ForgeCollectionDetailLayout.HeroDp.dp),
                verticalArrangement = Arrangement.Bottom,
            ) {
                Text(
                    stringResource(R.string.collection_detail_eyebrow).uppercase(),
                    maxLines = 1,
                    style = ForgeCinematicType.eyebrow,
                )
                Box(Modifier.height(ForgeCollectionDetailLayout.HeroTitleDp.dp), contentAlignment = Alignment.CenterStart) {
                    Text(
                        collection.name,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = ForgeCinematicType.headline.copy(fontSize = 34.sp, lineHeight = 38.sp),
                    )
                }
                ForgeCollectionCountRow(counts)
            }
            Spacer(Modifier.height(ForgeCollectionDetailLayout.HeroGapDp.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ForgeCollectionDetailLayout.ActionsDp.dp),
                horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The moved item is looked up among the shown rows. If it is missing, the filter
                // buttons are drawn instead of the banner.
                val moving = session?.let { current -> visibleRows.firstOrNull { it.key == current.key } }
                if (session != null && moving != null) {
                    // The session position is 0-based, so the third slot of eight shows position 3
                    // with total 8.
                    ForgeCollectionMoveBanner(
                        label = stringResource(R.string.collections_moving, moving.title ?: ""),
                        position = session.position + 1,
                        total = session.preview.size,
                        modifier = Modifier.width(420.dp),
                    )
                } else {
                    // Filters are offered only when the connection holds several item types.
                    offered.forEach { item ->
                        ForgeCinematicSecondaryButton(
                            text = stringResource(collectionFilterLabel(item)),
                            onClick = { onFilter(item.name) },
                            modifier = if (item == filter) Modifier.focusRequester(filterFocus) else Modifier,
                            selected = item == filter,
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The empty state depends on the filter, so an empty Live view under a collection
                // of movies still explains itself.
                if (visibleRows.isEmpty()) {
                    CollectionDetailEmpty(filter, connectionType)
                } else {
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        // The column count comes from the width in dp. It is fixed for the grid
                        // and is also passed to the key handler.
                        val columns = forgeCollectionsGridColumns(maxWidth.value.toInt(), 200, 18, 2, 6)
                        // Keys are seen before the focused card handles them. The handler receives
                        // the same state objects this screen uses for moves, focus and feedback.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(columns),
                            modifier = Modifier
                                .fillMaxSize()
                                .onPreviewKeyEvent(
                                    CollectionKeyEventHandler(
                                        columns, visibleKeys, moveSession, committing, focusRequestKey,
                                        focusGeneration, rows, feedback, orderSaved, failedText, gateway,
                                        connectionId, collection, scope, focusedKey, itemHasFocus,
                                        headerGeneration,
                                    ),
                                ),
                            state = gridState,
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(18.dp),
                            contentPadding = PaddingValues(bottom = 24.dp),
                        ) {
                            // Keying cards by row key keeps each card and its focus when the
                            // preview reorders the items.
                            itemsIndexed(visibleRows, key = { _, row -> row.key }) { _, row ->
                                val requester = itemFocus.getOrPut(row.key) { FocusRequester() }
                                // During a move, the moved card gets the move ring and every other
                                // card is dimmed. A click goes through moveOrOpen, and the menu
                                // callback is ignored while a session is set.
                                CollectionItemCard(
                                    item = row,
                                    moving = session?.key == row.key,
                                    dimmed = session != null && session.key != row.key,
                                    onFocused = {
                                        focusedKey.value = row.key
                                        itemHasFocus.value = true
                                    },
                                    onClick = { moveOrOpen(row, moveSession, feedback, unavailableText, callbacks) },
                                    onMenu = { input -> if (moveSession.value == null) itemMenu = row to input },
                                    modifier = Modifier.focusRequester(requester),
                                )
                            }
                        }
                    }
                }
            }
            // The hint set follows the state: move keys during a move, open and options when items
            // are shown, and only Back when the view is empty.
            val hints = when {
                session != null -> listOf(
                    "\u25c0\u25b6\u25b2\u25bc" to stringResource(R.string.collections_hint_move),
                    "OK" to stringResource(R.string.collections_hint_save),
                    stringResource(R.string.collections_key_back) to stringResource(R.string.collections_hint_cancel),
                )
                visibleRows.isNotEmpty() -> listOf(
                    "OK" to stringResource(R.string.collections_hint_open),
                    stringResource(R.string.collections_key_hold_ok) to stringResource(R.string.collections_hint_options),
                    stringResource(R.string.collections_key_back) to stringResource(R.string.collections_hint_back),
                )
                else -> listOf(
                    stringResource(R.string.collections_key_back) to stringResource(R.string.collections_hint_back),
                )
            }
            // The hint bar also shows the latest feedback message and is told whether a move is
            // running.
            ForgeCollectionHintBar(feedback.message, hints, session != null)
        }
    }

    // The menu is drawn only while its item is still shown.
    val menu = itemMenu
    // The row is looked up again in visibleRows, so the menu uses current data. It also disappears
    // once the item is removed or filtered out, even though itemMenu stays set.
    val menuRow = menu?.first?.let { open -> visibleRows.firstOrNull { it.key == open.key } }
    if (menu != null && menuRow != null) {
        // Closing clears the menu and sends focus back to its item. The dismiss path and every
        // action use this.
        val closeMenu = {
            itemMenu = null
            focusRequestKey.requestItemFocus(focusGeneration, menuRow.key)
        }
        ForgeCinematicActionMenu(
            eyebrow = stringResource(R.string.collection_options),
            title = menuRow.title ?: stringResource(R.string.collection_state_unresolved),
            focusKey = "collection-item-menu:${menuRow.key}",
            initialInputState = menu.second,
            onDismiss = closeMenu,
            actions = forgeCollectionItemActions(menuRow, visibleRows.size).map { action ->
                ForgeCinematicMenuAction(
                    stringResource(collectionItemActionLabel(action)),
                    {
                        // The menu closes before each action runs, so an action's own focus
                        // request, such as Move's, is issued after the close request and comes
                        // last.
                        closeMenu()
                        when (action) {
                            ForgeCollectionItemAction.Open,
                            ForgeCollectionItemAction.Watch,
                            -> moveOrOpen(menuRow, moveSession, feedback, unavailableText, callbacks)
                            ForgeCollectionItemAction.Move -> {
                                // The session orders only the currently shown keys, so a move
                                // under a filter never shifts items hidden by that filter.
                                moveSession.value = forgeStartReorder(visibleKeys, menuRow.key)
                                // The moved item takes focus so the key handler's steps start from
                                // it.
                                focusRequestKey.requestItemFocus(focusGeneration, menuRow.key)
                            }
                            ForgeCollectionItemAction.Remove -> {
                                // The shown keys before the removal let focus settle on a neighbour.
                                pendingFocus = DetailPendingFocus(visibleKeys, menuRow.key)
                                // On success nothing more happens here; the visibleKeys effect
                                // moves focus once the observed collection drops the item.
                                scope.launch {
                                    val ok = try {
                                        gateway.removeItem(connectionId, collection.id, menuRow.ref).isForgeSuccess()
                                    } catch (cause: CancellationException) {
                                        // Cancellation is rethrown so that leaving the screen is
                                        // not reported as a failed removal.
                                        throw cause
                                    } catch (failure: Exception) {
                                        false
                                    }
                                    // On failure the pending focus is cleared, so a later
                                    // unrelated list change is not handled as this removal. The
                                    // failure is announced, and the item keeps focus.
                                    if (!ok) {
                                        pendingFocus = null
                                        feedback.announce(failedText)
                                        focusRequestKey.requestItemFocus(focusGeneration, menuRow.key)
                                    }
                                }
                            }
                        }
                    },
                    { tint: Color -> CollectionItemActionGlyph(action, tint) },
                )
            },
            subtitle = menuRow.title?.let { stringResource(collectionItemTypeLabel(menuRow.ref.type)) },
        )
    }
}

/**
 * A click on an item: ignored while a move runs (OK then saves the move); an item the catalog no
 * longer has only announces [unavailableText]; channels play, movies and series open their details.
 */
private fun moveOrOpen(
    item: ForgeCollectionItemRow,
    moveSession: MutableState<ForgeReorderSession<String>?>,
    feedback: ForgeCollectionFeedback,
    unavailableText: String,
    callbacks: ForgeCollectionItemCallbacks,
) {
    // During a move OK belongs to saving the move, so a click does nothing here.
    if (moveSession.value != null) return
    when {
        // Availability is checked first, so an unavailable channel only shows the hint and does
        // not play.
        !forgeCollectionItemCanOpen(item) -> feedback.announce(unavailableText)
        item.ref.type == CollectionItemType.Live -> callbacks.playLive(item.ref)
        else -> callbacks.openDetails(item.ref)
    }
}

/** Asks the grid to focus the item with [key]; bumping [generation] repeats an unchanged key. */
internal fun MutableState<String?>.requestItemFocus(generation: MutableIntState, key: String) {
    // Setting the key alone would not restart the effect when the key is unchanged; the generation
    // bump guarantees a new run.
    value = key
    generation.intValue += 1
}

/**
 * Saves a move: the new order of the shown items goes back into their places among all of the
 * collection's items ([this]), then the whole order is written. An unchanged order writes nothing.
 */
internal fun List<ForgeCollectionItemRow>.confirmMove(
    moveSession: MutableState<ForgeReorderSession<String>?>,
    committing: MutableState<Boolean>,
    focusRequestKey: MutableState<String?>,
    focusGeneration: MutableIntState,
    feedback: ForgeCollectionFeedback,
    orderSavedText: String,
    failedText: String,
    gateway: ForgeCollectionsGateway,
    connectionId: ConnectionId,
    collection: UserCollection,
    coroutines: CoroutineScope,
) {
    // Without a session there is nothing to save.
    val session = moveSession.value ?: return
    // A second OK while a write is in flight is ignored.
    if (committing.value) return
    // An unchanged order ends the session and refocuses the item without calling the gateway.
    if (!session.changed) {
        moveSession.value = null
        focusRequestKey.requestItemFocus(focusGeneration, session.key)
        return
    }
    // The refs come from all rows (this), not just the shown ones, so the full order can be
    // written.
    val refs = associate { it.key to it.ref }
    // The full key order and the shown preview are merged, then mapped back to refs; keys without
    // a ref are dropped.
    val ordered = forgeMergeSubsetOrder(map { it.key }, session.preview).mapNotNull { refs[it] }
    // Set before launching, so steps and a second OK are ignored while the write runs.
    committing.value = true
    // The write runs in the caller's scope. The session stays open, with committing set, until the
    // write returns.
    coroutines.launch {
        val ok = try {
            gateway.reorderItems(connectionId, collection.id, ordered).isForgeSuccess()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown rather than reported as a failed save.
            throw cause
        } catch (failure: Exception) {
            false
        }
        // On failure the session ends too, and the grid falls back to the stored order.
        moveSession.value = null
        committing.value = false
        feedback.announce(if (ok) orderSavedText else failedText)
        // On success and on failure alike, the moved item takes focus again.
        focusRequestKey.requestItemFocus(focusGeneration, session.key)
    }
}

/**
 * A 16:9 card: a channel logo or a cropped poster, a bottom scrim with tags and title, and a ring
 * for focus or for the move.
 */
@Composable
private fun CollectionItemCard(
    item: ForgeCollectionItemRow,
    moving: Boolean,
    dimmed: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onMenu: (TvContextMenuInputState) -> Unit,
    modifier: Modifier,
) {
    val colors = ForgeCinematicColors
    // The card's own focus flag. It drives the focus ring and detects the moment focus arrives.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(ForgeCinematicShapes.tile)
    val title = item.title ?: stringResource(R.string.collection_state_unresolved)
    val optionsLabel = stringResource(R.string.collections_hint_options)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .alpha(if (dimmed) 0.45f else 1f)
            .onFocusChanged { state ->
                if (state.isFocused && !focused) onFocused()
                focused = state.isFocused
            }
            .forgeMenuKey { onMenu(TvContextMenuInputState.Armed) }
            .forgeTvRowPressable(onClick = onClick, onLongClick = onMenu, longClickLabel = optionsLabel)
            .clip(shape)
            .background(colors.surface2),
    ) {
        val imageUrl = item.imageUrl
        // Channels show a centred logo with the name. Movies and series show a cropped poster, or
        // only the surface colour when they have no URL.
        if (item.ref.type == CollectionItemType.Live) {
            ForgeCollectionLogo(
                url = imageUrl,
                name = title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(bottom = 28.dp)
                    .width(120.dp)
                    .height(72.dp),
            )
        } else if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // A scrim from transparent to nearly opaque keeps the tags and title readable over any
        // poster.
        Box(
            Modifier
                .matchParentSize()
                .background(Brush.verticalGradient(0.45f to Color.Transparent, 1f to colors.bg0.copy(alpha = 0.92f))),
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (item.ref.type == CollectionItemType.Live) {
                    CollectionItemTag(stringResource(R.string.collection_live_tag), colors.live)
                }
                // The Unavailable tag appears only when the state badge derived from the item's
                // availability is Unavailable.
                if (forgeCollectionStateBadge(item.availability) == ForgeCollectionStateBadge.Unavailable) {
                    CollectionItemTag(stringResource(R.string.collection_state_unavailable), colors.danger)
                }
            }
            Text(
                title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = ForgeCinematicType.titleM.copy(color = colors.text1, fontSize = 15.sp),
            )
        }
        // The move ring replaces the focus ring, so only one border is drawn.
        if (moving) {
            // The moved card gets a fixed 2 dp accent border instead of the theme's focus ring.
            Box(Modifier.matchParentSize().border(2.dp, colors.accent, shape))
        } else if (focused) {
            Box(Modifier.matchParentSize().border(ForgeCinematicFocus.ringWidth, colors.focus, shape))
        }
    }
}

@Composable
private fun CollectionItemTag(text: String, color: Color) {
    // The tag text is drawn in upper case with a half-transparent border in the same colour.
    Text(
        text.uppercase(),
        maxLines = 1,
        style = ForgeCinematicType.tag.copy(color = color, fontSize = 10.sp),
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
    )
}

/**
 * The title names the filter. The body depends on whether the connection is Xtream.
 */
@Composable
private fun CollectionDetailEmpty(filter: ForgeCollectionFilter, connectionType: ConnectionType?) {
    Column(
        modifier = Modifier.padding(top = ForgeCollectionDetailLayout.EmptyTopGapDp.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The when is exhaustive over the filters, so adding one fails to compile until it gets an
        // empty title.
        Text(
            stringResource(
                when (filter) {
                    ForgeCollectionFilter.All -> R.string.collection_empty_title
                    ForgeCollectionFilter.Movies -> R.string.collection_empty_movies
                    ForgeCollectionFilter.Series -> R.string.collection_empty_series
                    ForgeCollectionFilter.Live -> R.string.collection_empty_live
                },
            ),
            style = ForgeCinematicType.titleL,
        )
        // Only Xtream connections hold movies and series, so the others get the live wording.
        Text(
            stringResource(
                if (connectionType == ConnectionType.Xtream) R.string.collection_empty_body else R.string.collection_empty_body_live,
            ),
            modifier = Modifier.width(ForgeCollectionDetailLayout.EmptyContentDp.dp),
            style = ForgeCinematicType.body,
        )
    }
}

/**
 * Maps each filter to its button label. The exhaustive when forces a label for any new filter.
 */
private fun collectionFilterLabel(filter: ForgeCollectionFilter): Int = when (filter) {
    ForgeCollectionFilter.All -> R.string.collection_filter_all
    ForgeCollectionFilter.Movies -> R.string.collection_filter_movies
    ForgeCollectionFilter.Series -> R.string.collection_filter_series
    ForgeCollectionFilter.Live -> R.string.collection_filter_live
}

/**
 * Maps each item type to its subtitle in the item menu; Live uses the channel wording.
 */
private fun collectionItemTypeLabel(type: CollectionItemType): Int = when (type) {
    CollectionItemType.Movie -> R.string.collection_type_movie
    CollectionItemType.Series -> R.string.collection_type_series
    CollectionItemType.Live -> R.string.collection_type_channel
}

/**
 * Maps each menu action to its label; Open and Watch have separate texts.
 */
private fun collectionItemActionLabel(action: ForgeCollectionItemAction): Int = when (action) {
    ForgeCollectionItemAction.Open -> R.string.collection_item_open
    ForgeCollectionItemAction.Watch -> R.string.collection_item_watch
    ForgeCollectionItemAction.Move -> R.string.collections_action_move
    ForgeCollectionItemAction.Remove -> R.string.collection_item_remove
}

/**
 * Open and Watch share one glyph, while Move and Remove each have their own.
 */
@Composable
private fun CollectionItemActionGlyph(action: ForgeCollectionItemAction, tint: Color) {
    when (action) {
        ForgeCollectionItemAction.Open, ForgeCollectionItemAction.Watch -> ForgeGlyphOpen(tint)
        ForgeCollectionItemAction.Move -> ForgeGlyphMove(tint)
        ForgeCollectionItemAction.Remove -> ForgeGlyphTrash(tint)
    }
}
