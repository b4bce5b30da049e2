package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.collections.CollectionId

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun CollectionsLibraryContent(
    connectionId: ConnectionId,
    connectionName: String,
    connectionType: ConnectionType,
    gateway: ForgeCollectionsGateway,
    catalog: ForgeCollectionCatalog,
    onOpenCollection: (CollectionId) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
    initialCollectionId: CollectionId?,
) {
    val scope = rememberCoroutineScope()
    val prefs = LocalForgeGeneralPreferences.current
    // Remembered so recomposition does not resubscribe. Null means not loaded yet, distinct from
    // an empty list, and drives the loading indicators.
    val persisted = remember(gateway, connectionId) { gateway.observe(connectionId) }.collectAsState(initial = null)
    // Keyed on connectionId, so switching connection discards an unfinished reorder along with the
    // saving flag.
    val reorder = remember(connectionId) { mutableStateOf<ForgeReorderSession<CollectionId>?>(null) }
    // True from commit until the reorder write reports back.
    val saving = remember(connectionId) { mutableStateOf(false) }
    // While reordering, the session preview decides the order; collections missing from it keep their place at the end.
    val displayed = remember(persisted.value, reorder.value) {
        val source = persisted.value.orEmpty()
        val session = reorder.value ?: return@remember source
        val byId = source.associateBy { it.id }
        // Example: source [A, B, C, D] and preview [C, A, X] give [C, A]. X is dropped since it
        // has no collection, and the tail [B, D] is appended, giving [C, A, B, D].
        val ordered = session.preview.mapNotNull { byId[it] }
        val preservedTail = source.filterNot { it.id in session.preview }
        ordered + preservedTail
    }
    val ids = remember(displayed) { displayed.map { it.id } }
    val latestIds = rememberUpdatedState(ids)
    val focusedId = rememberSaveable(connectionId) { mutableStateOf(initialCollectionId) }
    val gridState = rememberLazyGridState()
    // One requester per collection id, reused across recompositions whatever slot the card is in.
    val cardFocus = remember { HashMap<CollectionId, FocusRequester>() }
    val newFocus = remember { FocusRequester() }
    val emptyFocus = remember { FocusRequester() }
    val focusRequestId = remember { mutableStateOf<CollectionId?>(null) }
    val focusGeneration = remember { mutableIntStateOf(0) }
    val initialFocusDone = remember(connectionId) { mutableStateOf(false) }
    val pendingFocus = remember { mutableStateOf<LibraryPendingFocus?>(null) }
    val pendingCreated = remember { mutableStateOf<CollectionId?>(null) }
    // Keyed on the counter, not the id, so asking twice for the same card still runs this again.
    // It reads the ids of the composition that bumped the counter.
    LaunchedEffect(focusGeneration.intValue) {
        val id = focusRequestId.value ?: return@LaunchedEffect
        val index = ids.indexOf(id)
        if (index < 0) return@LaunchedEffect
        if (gridState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            gridState.scrollToItem(index)
        }
        // A card scrolled into view is composed, and its FocusRequester attached, only after the
        // next frame. Requesting focus before that finds no target.
        withFrameNanos { }
        // requestFocus throws for a requester not attached to a composed card, and the map has no
        // entry for a card never shown.
        runCatching { cardFocus[id]?.requestFocus() }
    }
    // Keyed on whether data has arrived, so it fires on the first non-null load. initialFocusDone,
    // reset per connection, keeps later emissions from moving focus.
    LaunchedEffect(persisted.value != null) {
        if (persisted.value == null || initialFocusDone.value) return@LaunchedEffect
        initialFocusDone.value = true
        // Waits a frame so the grid or the empty state exists before focus is requested.
        withFrameNanos { }
        if (ids.isEmpty()) {
            runCatching { emptyFocus.requestFocus() }
        } else {
            focusGrid(ids, focusedId, focusRequestId, focusGeneration, newFocus)
        }
    }
    LaunchedEffect(ids) {
        // Either this effect or the create callback focuses a new collection, whichever sees its
        // id in the list first. Both clear pendingCreated, so it happens once.
        val createdId = pendingCreated.value
        if (createdId != null && createdId in ids) {
            pendingCreated.value = null
            focusedId.value = createdId
            requestCardFocus(focusRequestId, focusGeneration, createdId)
            return@LaunchedEffect
        }
        val focusReorder = pendingFocus.value ?: return@LaunchedEffect
        // An unchanged list means the delete has not reached the flow yet. The snapshot is kept
        // until the list really differs from it.
        if (focusReorder.before == ids) {
            return@LaunchedEffect
        }
        pendingFocus.value = null
        // When this yields no card, focus goes to the empty-state target after a frame, once that
        // target has been composed.
        val nextId = forgeCollectionsFocusAfterChange(
            focusReorder.before,
            ids,
            focusReorder.focusedId,
        )
        if (nextId != null) {
            focusedId.value = nextId
            requestCardFocus(focusRequestId, focusGeneration, nextId)
            return@LaunchedEffect
        }
        withFrameNanos { }
        runCatching { emptyFocus.requestFocus() }
    }
    val feedback = rememberCollectionFeedback()
    val menu = remember { mutableStateOf<LibraryMenu?>(null) }
    val nameRequest = remember { mutableStateOf<NameRequest?>(null) }
    val pendingDelete = remember { mutableStateOf<CollectionId?>(null) }
    val failedFeedback = stringResource(R.string.collections_feedback_failed)
    val orderSaved = stringResource(R.string.collections_feedback_order_saved)
    val moveCancelled = stringResource(R.string.collections_feedback_move_cancelled)
    val createdFeedback = stringResource(R.string.collections_feedback_created)
    val renamedFeedback = stringResource(R.string.collections_feedback_renamed)
    val deletedFeedback = stringResource(R.string.collections_feedback_deleted)
    // Exactly one of the two handlers is enabled. Back during a reorder cancels the move instead
    // of leaving the screen.
    BackHandler(enabled = reorder.value != null) {
        cancelMove(feedback, moveCancelled, reorder, saving, focusRequestId, focusGeneration)
    }
    BackHandler(enabled = reorder.value == null) { onBack() }
    val focusedCollection = displayed.firstOrNull { it.id == focusedId.value }
    val settledId = remember { mutableStateOf<CollectionId?>(null) }
    // The backdrop follows the focused card only after focus has rested on it for a moment.
    LaunchedEffect(focusedId.value, prefs.dynamicBackground) {
        if (!prefs.dynamicBackground) {
            settledId.value = null
            return@LaunchedEffect
        }
        // A focus change restarts this effect and cancels the delay, so moving quickly across
        // cards does not load a backdrop for each one.
        delay(320)
        settledId.value = focusedId.value
    }
    val settledCollection = displayed.firstOrNull { it.id == settledId.value }
    val backdrop = rememberCollectionBackdrop(settledCollection, catalog)
    // Unlike the backdrop, the tint follows the focused card with no delay.
    val ambient = when {
        prefs.dynamicBackground && focusedCollection != null ->
            forgeCollectionTint(focusedCollection.id)
        else -> ForgeCollectionNeutralTint
    }
    val session = reorder.value
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ForgeCollectionAmbience(ambient)
        // The backdrop is hidden while a reorder is in progress.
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
                    top = ForgeCinematicSpacing.safeVertical,
                    end = ForgeCinematicSpacing.safeHorizontal,
                    bottom = 18.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LibraryHeader(
                persisted.value,
                connectionName,
                session,
                newFocus,
                { nameRequest.value = NameRequest.Create },
                { focusGrid(ids, focusedId, focusRequestId, focusGeneration, newFocus) },
            )
            Spacer(modifier = Modifier.height(14.dp))
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                val currentCollections = persisted.value
                when {
                    // The grid shows only once data has loaded. An empty list shows the empty
                    // library instead.
                    currentCollections == null -> ForgeDelayedReveal {
                        ForgeGridLoadingIndicator(Modifier.fillMaxSize())
                    }
                    currentCollections.isNotEmpty() -> BoxWithConstraints(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        val columns = forgeCollectionsGridColumnCount(maxWidth)
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(columns),
                            modifier = Modifier.fillMaxSize(),
                            state = gridState,
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(20.dp),
                            contentPadding = PaddingValues(bottom = 24.dp),
                        ) {
                            // Keying by id lets a card keep its state and FocusRequester when its
                            // position changes during a reorder.
                            itemsIndexed(displayed, key = { _, item -> item.id.value }) { index, collection ->
                                ForgeCollectionCard(
                                    collection = collection,
                                    catalog = catalog,
                                    index = index,
                                    focusRequester = cardFocus.getOrPut(collection.id) { FocusRequester() },
                                    reorderMode = session?.focusedId == collection.id,
                                    onFocused = { focusedId.value = collection.id },
                                    onOpen = { onOpenCollection(collection.id) },
                                    onMenu = { input ->
                                        feedback.dismiss()
                                        menu.value = LibraryMenu(collection.id, input)
                                    },
                                    onMove = { direction ->
                                        val current = reorder.value
                                        if (current != null) {
                                            // The session gets the current column count, which
                                            // follows the available width.
                                            reorder.value = current.move(collection.id, direction, columns)
                                            requestCardFocus(focusRequestId, focusGeneration, collection.id)
                                        }
                                    },
                                    onCommitMove = {
                                        val current = reorder.value
                                        if (current != null && !saving.value) {
                                            saving.value = true
                                            runWrite(
                                                scope,
                                                { ok ->
                                                    saving.value = false
                                                    // The session is dropped on failure too. The grid
                                                    // then falls back to the persisted order with no
                                                    // separate rollback.
                                                    reorder.value = null
                                                    feedback.show(if (ok) orderSaved else failedFeedback)
                                                    requestCardFocus(focusRequestId, focusGeneration, collection.id)
                                                },
                                            ) {
                                                gateway.reorder(connectionId, current.preview)
                                            }
                                        }
                                    },
                                    onExitTop = { runCatching { newFocus.requestFocus() } },
                                )
                            }
                        }
                    }
                    else -> EmptyLibrary(
                        connectionType,
                        emptyFocus,
                        { nameRequest.value = NameRequest.Create },
                    )
                }
            }
            val hints = if (session != null) {
                listOf(
                    "\u25c0\u25b6\u25b2\u25bc" to stringResource(R.string.collections_hint_move),
                    "OK" to stringResource(R.string.collections_hint_save),
                    stringResource(R.string.collections_key_back) to stringResource(R.string.collections_hint_cancel),
                )
            } else if (!persisted.value.isNullOrEmpty()) {
                listOf(
                    "OK" to stringResource(R.string.collections_hint_open),
                    stringResource(R.string.collections_key_hold_ok) to stringResource(R.string.collections_hint_options),
                    stringResource(R.string.collections_key_back) to stringResource(R.string.collections_hint_back),
                )
            } else {
                listOf(
                    stringResource(R.string.collections_key_back) to stringResource(R.string.collections_hint_back),
                )
            }
            ForgeCollectionHintBar(feedback.message, hints, session != null)
        }
        if (persisted.value == null) {
            Box(modifier = Modifier.matchParentSize()) {
                ForgeDelayedReveal {
                    ForgeRedirectLoadingIndicator(Modifier.fillMaxSize())
                }
            }
        }
    }
    val openMenu = menu.value
    // The menu is drawn only while its collection is still in the displayed list. The rename and
    // delete dialogs follow the same rule.
    val menuCollection = if (openMenu != null) displayed.firstOrNull { it.id == openMenu.id } else null
    if (openMenu != null && menuCollection != null) {
        val collectionCounts = forgeCollectionCounts(menuCollection)
        val coverArt = rememberCollectionCoverArt(menuCollection, catalog)
        ForgeCinematicActionMenu(
            stringResource(R.string.collections_menu_eyebrow),
            menuCollection.name,
            "collection-menu:${menuCollection.id.value}",
            openMenu.input,
            {
                menu.value = null
                requestCardFocus(focusRequestId, focusGeneration, menuCollection.id)
            },
            forgeCollectionActions(displayed.size).map { action ->
                ForgeCinematicMenuAction(
                    libraryActionLabel(action),
                    {
                        menu.value = null
                        when (action) {
                            ForgeCollectionAction.Open -> onOpenCollection(menuCollection.id)
                            ForgeCollectionAction.Rename -> nameRequest.value = NameRequest.Rename(menuCollection.id)
                            ForgeCollectionAction.Move -> {
                                // The session starts from the persisted order, with the chosen
                                // collection as the one being moved.
                                reorder.value = ForgeReorderSession(
                                    persisted.value.orEmpty().map { it.id },
                                    menuCollection.id,
                                )
                                focusedId.value = menuCollection.id
                                requestCardFocus(focusRequestId, focusGeneration, menuCollection.id)
                            }
                            ForgeCollectionAction.Delete -> pendingDelete.value = menuCollection.id
                        }
                    },
                    { tint: Color -> LibraryActionGlyph(action, tint) },
                )
            },
            forgeCollectionCountLine(collectionCounts)
                .ifEmpty { stringResource(R.string.collections_cover_empty) },
        ) {
            ForgeCollectionCover(menuCollection, coverArt.value, collectionCounts)
        }
    }
    when (val request = nameRequest.value) {
        NameRequest.Create -> {
            ForgeCollectionNameDialog(
                stringResource(R.string.collections_create_title),
                "",
                stringResource(R.string.collections_create),
                "create",
                {
                    nameRequest.value = null
                    scope.launch {
                        // Waits a frame for the dialog to leave before moving focus. With no cards
                        // or no focused id, focus goes to the empty-state target.
                        withFrameNanos { }
                        val current = focusedId.value
                        if (ids.isEmpty() || current == null) {
                            runCatching { emptyFocus.requestFocus() }
                        } else {
                            requestCardFocus(focusRequestId, focusGeneration, current)
                        }
                    }
                },
                { name ->
                    nameRequest.value = null
                    var createdId: CollectionId? = null
                    runWrite(
                        scope,
                        { ok ->
                            if (ok) {
                                feedback.show(createdFeedback)
                                val id = createdId
                                // Uses latestIds because this runs after the write suspends. The
                                // ids captured when the dialog was confirmed cannot contain the
                                // new id yet.
                                if (id != null && id in latestIds.value) {
                                    pendingCreated.value = null
                                    focusedId.value = id
                                    requestCardFocus(focusRequestId, focusGeneration, id)
                                }
                            } else {
                                pendingCreated.value = null
                                feedback.show(failedFeedback)
                            }
                        },
                    ) {
                        val id = gateway.create(connectionId, name)
                        createdId = id
                        // Set inside the write so the effect on ids can focus the new card if the
                        // list updates before the write callback runs.
                        pendingCreated.value = id
                    }
                },
            )
        }
        is NameRequest.Rename -> {
            val renameCollection = displayed.firstOrNull { it.id == request.id }
            if (renameCollection != null) {
                ForgeCollectionNameDialog(
                    stringResource(R.string.collections_rename_title),
                    renameCollection.name,
                    stringResource(R.string.collections_save),
                    "rename-${renameCollection.id.value}",
                    {
                        nameRequest.value = null
                        requestCardFocus(focusRequestId, focusGeneration, renameCollection.id)
                    },
                    { name ->
                        nameRequest.value = null
                        // Focus returns at once, without waiting for the write, since a rename
                        // keeps the id and the card stays in place.
                        requestCardFocus(focusRequestId, focusGeneration, renameCollection.id)
                        runWrite(
                            scope,
                            { ok -> feedback.show(if (ok) renamedFeedback else failedFeedback) },
                        ) {
                            gateway.rename(connectionId, renameCollection.id, name)
                        }
                    },
                )
            }
        }
        null -> Unit
    }
    val deleteId = pendingDelete.value
    val deleteCollection = if (deleteId != null) displayed.firstOrNull { it.id == deleteId } else null
    if (deleteCollection != null) {
        SettingConfirmationDialog(
            stringResource(R.string.collections_delete_title, deleteCollection.name),
            stringResource(R.string.collections_delete_message),
            stringResource(R.string.collections_delete_confirm),
            {
                pendingDelete.value = null
                // Snapshot of the order before the delete, compared later with the new list to
                // pick which card takes focus.
                pendingFocus.value = LibraryPendingFocus(ids, deleteCollection.id)
                runWrite(
                    scope,
                    { ok ->
                        if (ok) {
                            feedback.show(deletedFeedback)
                        } else {
                            // After a failed delete no list change arrives. The pending focus is
                            // dropped and focus returns to the card that stayed.
                            pendingFocus.value = null
                            feedback.show(failedFeedback)
                            requestCardFocus(focusRequestId, focusGeneration, deleteCollection.id)
                        }
                    },
                ) {
                    gateway.delete(connectionId, deleteCollection.id)
                }
            },
            {
                pendingDelete.value = null
                requestCardFocus(focusRequestId, focusGeneration, deleteCollection.id)
            },
            true,
        )
    }
}
