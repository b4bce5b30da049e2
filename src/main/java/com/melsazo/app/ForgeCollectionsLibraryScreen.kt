/*
 * Shows a TV screen of one connection's user collections as a grid of 16:9 covers, where the user
 * can open, create, rename, delete and reorder them. CollectionsLibraryContent observes the
 * gateway's list for the connection and lays any running reorder session's preview order over it.
 * It sends card callbacks, the long-press menu and the name and delete dialogs to gateway writes
 * started through runWrite. Focus moves indirectly: requestCardFocus stores a target id and bumps
 * a counter, and an effect keyed on that counter scrolls the card into view, waits a frame and
 * requests its FocusRequester. Create and delete carry focus across their asynchronous writes
 * through pendingCreated and pendingFocus, which an effect on the id list resolves once the
 * observed list changes.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.UserCollection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Width-to-height ratio of a cover, 16 divided by 9, about 1.78, so a 250 dp wide cover is about
 * 140.6 dp tall.
 */
internal const val CoverAspect: Float = 16f / 9f

/**
 * Minimum cover width in dp. It is passed with the gap to forgeCollectionsGridColumns when the
 * column count is picked from the measured width.
 */
private const val CoverMinWidthDp: Int = 250
/**
 * Gap in dp given to the column calculation; the grid itself spaces columns by 20 dp and rows by
 * 14 dp.
 */
private const val CoverGapDp: Int = 18
private const val CoverFocusScale: Float = 1.04f

// Entry point of the collections library: wraps the library content in the cinematic TV theme.
@Composable
fun ForgeCinematicCollectionsLibrary(
    connectionId: ConnectionId,
    connectionName: String,
    connectionType: ConnectionType?,
    gateway: ForgeCollectionsGateway,
    catalog: ForgeCollectionCatalog,
    onOpenCollection: (CollectionId) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    initialCollectionId: CollectionId? = null,
) {
    // Preferences come from the composition local so the theme can honour the reduce-motion
    // setting.
    val prefs = LocalForgeGeneralPreferences.current
    ForgeTvCinematicTheme(reduceMotion = prefs.reduceMotion) {
        CollectionsLibraryContent(
            connectionId = connectionId,
            connectionName = connectionName,
            connectionType = connectionType,
            gateway = gateway,
            catalog = catalog,
            onOpenCollection = onOpenCollection,
            onBack = onBack,
            modifier = modifier,
            initialCollectionId = initialCollectionId,
        )
    }
}

/**
 * Holds all screen state. The reorder session, the saving flag, the saved focus id, the
 * initial-focus latch and the observed flow are keyed on the connection, so switching connection
 * resets them. Plain remember values such as the requester map and the dialog states are not
 * keyed.
 */
@Composable
private fun CollectionsLibraryContent(
    connectionId: ConnectionId,
    connectionName: String,
    connectionType: ConnectionType?,
    gateway: ForgeCollectionsGateway,
    catalog: ForgeCollectionCatalog,
    onOpenCollection: (CollectionId) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
    initialCollectionId: CollectionId?,
) {
    // Scope bound to this composable. Writes started in it through runWrite are cancelled when the
    // screen leaves composition, and their completion callbacks then never run.
    val scope = rememberCoroutineScope()
    val prefs = LocalForgeGeneralPreferences.current
    // The flow is rebuilt only when gateway or connection changes. The null initial value marks
    // loading, which drives the skeleton, the loading overlay, the hint choice and the first-focus
    // effect.
    val persisted = remember(gateway, connectionId) { gateway.observe(connectionId) }.collectAsState(initial = null)
    // Non-null while a move is running; its key is the collection being moved and its preview is
    // the tentative order.
    val reorder = remember(connectionId) { mutableStateOf<ForgeReorderSession<CollectionId>?>(null) }
    // True while a reorder write is in flight. Commit and cancel both check it, so a second OK or
    // a Back cannot start another write or drop the session mid-save.
    val saving = remember(connectionId) { mutableStateOf(false) }
    // While reordering, the session preview decides the order; collections missing from it keep their place at the end.
    val displayed = remember(persisted.value, reorder.value) {
        // Example: stored order A, B, C, D with preview B, A, C gives B, A, C from the preview and
        // D as the tail, so B, A, C, D. Preview ids no longer stored are dropped by mapNotNull.
        val source = persisted.value.orEmpty()
        val session = reorder.value ?: return@remember source
        val byId = source.associateBy { it.id }
        val ordered = session.preview.mapNotNull { byId[it] }
        val preservedTail = source.filterNot { it.id in session.preview }
        ordered + preservedTail
    }
    // Plain string ids in displayed order. The focus effects index into and compare this list, and
    // it changes with every reorder step that changes the preview.
    val ids = remember(displayed) { displayed.map { it.id.value } }
    // Always-current ids for callbacks that run after a write completes. Without it, the create
    // callback would see the ids captured when its dialog was composed.
    val latestIds = rememberUpdatedState(ids)
    // Id of the last card that reported focus. It is kept in saved state per connection and seeded
    // from initialCollectionId when one is given.
    val focusedId = rememberSaveable(connectionId) { mutableStateOf(initialCollectionId?.value) }
    val gridState = rememberLazyGridState()
    // One FocusRequester per collection id, created when its card first composes and reused
    // afterwards; the focus effect looks requesters up here by id.
    val cardFocus = remember { HashMap<String, FocusRequester>() }
    // Attached to the header's new-collection button. It is also the fallback of focusGrid and the
    // target of Up from the top row of cards.
    val newFocus = remember { FocusRequester() }
    // Attached to the create button of the empty state.
    val emptyFocus = remember { FocusRequester() }
    // Id the focus effect should move to next.
    val focusRequestId = remember { mutableStateOf<String?>(null) }
    // Bumped on every request, so the effect restarts even when the same id is asked for twice in
    // a row.
    val focusGeneration = remember { mutableIntStateOf(0) }
    // Latch so initial focus is placed once per connection, not every time the loading state
    // flips.
    val initialFocusDone = remember(connectionId) { mutableStateOf(false) }
    // Snapshot of the ids and the deleted card's id. It is set when a delete is confirmed and
    // consumed once the observed ids differ from the snapshot.
    val pendingFocus = remember { mutableStateOf<LibraryPendingFocus?>(null) }
    // Id returned by create, kept until the new card shows up in ids or the write fails.
    val pendingCreated = remember { mutableStateOf<CollectionId?>(null) }
    // Each generation bump relaunches this and cancels any earlier run. It finds the requested id
    // in ids, scrolls if needed, then waits one frame so a card scrolled in can compose and attach
    // its requester. runCatching absorbs the exception Compose throws when a requester is not
    // attached.
    LaunchedEffect(focusGeneration.intValue) {
        val id = focusRequestId.value ?: return@LaunchedEffect
        val index = ids.indexOf(id)
        // An id that is not in the list, such as one removed meanwhile, ends the attempt and focus
        // stays where it is.
        if (index < 0) return@LaunchedEffect
        // A card already on screen is not scrolled to, so focusing a visible card does not jump
        // the grid.
        if (gridState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            gridState.scrollToItem(index)
        }
        withFrameNanos { }
        runCatching { cardFocus[id]?.requestFocus() }
    }
    // Keyed on the loaded flag, so it runs at start and again when loading finishes; with
    // initialFocusDone, only the first switch to loaded places focus.
    LaunchedEffect(persisted.value != null) {
        if (persisted.value == null || initialFocusDone.value) return@LaunchedEffect
        initialFocusDone.value = true
        // Waits a frame so the grid or empty view built from the new data has attached its focus
        // requesters.
        withFrameNanos { }
        if (ids.isEmpty()) {
            runCatching { emptyFocus.requestFocus() }
        } else {
            // The saved focus id is passed as the hint to the resolver. focusRequestId and
            // focusGeneration act as the request channel, and the new-collection button is the
            // fallback when no card resolves.
            focusGrid(ids, focusedId, focusRequestId, focusGeneration, newFocus)
        }
    }
    // Runs on every change of the displayed id list and finishes focus handoffs left by create and
    // delete writes.
    LaunchedEffect(ids) {
        val createdId = pendingCreated.value
        // The created collection has appeared, so focus moves to it. The marker is cleared so the
        // write's own callback does not do this again.
        if (createdId != null && createdId.value in ids) {
            pendingCreated.value = null
            focusedId.value = createdId.value
            requestCardFocus(focusRequestId, focusGeneration, createdId.value)
            return@LaunchedEffect
        }
        // Nothing is pending from a delete, so a plain change such as a reorder step leaves focus
        // alone.
        val focusReorder = pendingFocus.value ?: return@LaunchedEffect
        // The list has not changed since the delete was confirmed, so the snapshot is kept for the
        // next change.
        if (focusReorder.before == ids) {
            return@LaunchedEffect
        }
        pendingFocus.value = null
        // Picks the card to focus from the ids before and after the change and the deleted card's
        // id.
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
        // No card was picked. A frame passes before the empty-state button is asked, since its
        // requester works only once attached.
        withFrameNanos { }
        runCatching { emptyFocus.requestFocus() }
    }
    // Holds the message shown in the hint bar.
    val feedback = rememberCollectionFeedback()
    // The open context menu, as the card id plus the input state it was opened with.
    val menu = remember { mutableStateOf<LibraryMenu?>(null) }
    // Which name dialog is open, create or rename, or null.
    val nameRequest = remember { mutableStateOf<NameRequest?>(null) }
    // Collection waiting for delete confirmation.
    val pendingDelete = remember { mutableStateOf<CollectionId?>(null) }
    // The strings are resolved during composition so callbacks that finish later in coroutines can
    // use them.
    val failedFeedback = stringResource(R.string.collections_feedback_failed)
    val orderSaved = stringResource(R.string.collections_feedback_order_saved)
    val moveCancelled = stringResource(R.string.collections_feedback_move_cancelled)
    val createdFeedback = stringResource(R.string.collections_feedback_created)
    val renamedFeedback = stringResource(R.string.collections_feedback_renamed)
    val deletedFeedback = stringResource(R.string.collections_feedback_deleted)
    // Only one of the two handlers is enabled at a time: during a move Back cancels it, otherwise
    // Back leaves the screen. Cards pass Back on in reorder mode so it reaches this handler.
    BackHandler(enabled = reorder.value != null) {
        // cancelMove does nothing while saving is set, so Back during a reorder write is consumed
        // with no effect until the write finishes.
        cancelMove(feedback, moveCancelled, reorder, saving, focusRequestId, focusGeneration)
    }
    BackHandler(enabled = reorder.value == null) { onBack() }
    // Looked up in displayed; null when nothing is focused or that id is gone.
    val focusedCollection = displayed.firstOrNull { it.id.value == focusedId.value }
    val settledId = remember { mutableStateOf<String?>(null) }
    // The backdrop follows the focused card only after focus has rested on it for a moment.
    LaunchedEffect(focusedId.value, prefs.dynamicBackground) {
        if (!prefs.dynamicBackground) {
            settledId.value = null
            return@LaunchedEffect
        }
        // Each focus change relaunches the effect and cancels the pending delay. Stepping across
        // three cards 100 ms apart therefore updates the backdrop once, 320 ms after the last
        // step.
        delay(320)
        settledId.value = focusedId.value
    }
    val settledCollection = displayed.firstOrNull { it.id.value == settledId.value }
    // The artwork follows the settled collection and lags focus, while the ambient tint below
    // follows focus at once.
    val backdrop = rememberCollectionBackdrop(settledCollection, catalog)
    // Tint from the focused collection's id when dynamic background is on, and the neutral tint
    // otherwise, including while nothing is focused.
    val ambient = when {
        prefs.dynamicBackground && focusedCollection != null ->
            forgeCollectionTint(focusedCollection.id)
        else -> ForgeCollectionNeutralTint
    }
    val session = reorder.value
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ForgeCollectionAmbience(ambient)
        // The stage backdrop is hidden during a move; otherwise it covers the top 300 dp at 55%
        // opacity.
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
            // The status line is the connection name. Down on the new button runs focusGrid, so
            // focus lands on the resolved card and not on the default geometric search.
            LibraryHeader(
                persisted.value,
                connectionName,
                session,
                newFocus,
                { nameRequest.value = NameRequest.Create },
                { focusGrid(ids, focusedId, focusRequestId, focusGeneration, newFocus) },
            )
            Spacer(modifier = Modifier.height(14.dp))
            // Takes the height left between header and hint bar.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                val currentCollections = persisted.value
                when {
                    // While loading, a grid skeleton inside ForgeDelayedReveal.
                    currentCollections == null -> ForgeDelayedReveal {
                        ForgeCollectionsGridSkeleton(Modifier.fillMaxSize())
                    }
                    currentCollections.isNotEmpty() -> BoxWithConstraints(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The column count comes from the measured width in dp. forgeGridDelta
                        // gets the same count, so D-pad moves during a reorder follow the visible
                        // rows.
                        val columns = forgeCollectionsGridColumns(maxWidth.value.toInt(), CoverMinWidthDp, CoverGapDp, 2, 5)
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(columns),
                            modifier = Modifier.fillMaxSize(),
                            state = gridState,
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(20.dp),
                            contentPadding = PaddingValues(bottom = 24.dp),
                        ) {
                            // Items are keyed by id, so a card keeps its composable and state when
                            // a reorder step moves it; index is its position in displayed.
                            itemsIndexed(displayed, key = { _, item -> item.id.value }) { index, collection ->
                                ForgeCollectionCard(
                                    collection = collection,
                                    catalog = catalog,
                                    index = index,
                                    focusRequester = cardFocus.getOrPut(collection.id.value) { FocusRequester() },
                                    reorderMode = session?.key == collection.id,
                                    onFocused = { focusedId.value = collection.id.value },
                                    onOpen = { onOpenCollection(collection.id) },
                                    onMenu = { input ->
                                        feedback.clear()
                                        menu.value = LibraryMenu(collection.id.value, input)
                                    },
                                    onMove = { direction ->
                                        val current = reorder.value
                                        if (current != null) {
                                            // forgeGridDelta turns the key event into an index
                                            // offset using the column count; when it yields null
                                            // the step is 0.
                                            reorder.value = current.step(direction.forgeGridDelta(columns) ?: 0)
                                            // Re-requests focus on the moving card, which scrolls
                                            // it back into view if the step took it off screen.
                                            requestCardFocus(focusRequestId, focusGeneration, collection.id.value)
                                        }
                                    },
                                    onCommitMove = {
                                        val current = reorder.value
                                        if (current != null && !saving.value) {
                                            // Set before the write, so repeated OK releases and
                                            // Back are ignored until the completion clears it.
                                            saving.value = true
                                            runWrite(
                                                scope,
                                                { ok ->
                                                    saving.value = false
                                                    // The session ends on success and failure alike.
                                                    // After that, displayed falls back to the observed
                                                    // list.
                                                    reorder.value = null
                                                    feedback.announce(if (ok) orderSaved else failedFeedback)
                                                    // Focus goes back to the card that was moved, by its
                                                    // id.
                                                    requestCardFocus(focusRequestId, focusGeneration, collection.id.value)
                                                },
                                            ) {
                                                // The whole preview order is written, whether or not
                                                // it differs from the starting order.
                                                gateway.reorder(connectionId, current.preview).isForgeSuccess()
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
            // Three hint sets: move keys while reordering, open, options and back when there are
            // collections, and back alone while loading or empty.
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
            // The last argument marks move mode for the hint bar.
            ForgeCollectionHintBar(feedback.message, hints, session != null)
        }
        // Drawn after the column so it lies over the whole screen while the first list has not
        // arrived.
        if (persisted.value == null) {
            Box(modifier = Modifier.matchParentSize()) {
                ForgeDelayedReveal {
                    ForgeLoadingSignature(stringResource(R.string.collections_loading), Modifier.fillMaxSize())
                }
            }
        }
    }
    // The menu shows only while its collection is still in displayed; if the collection
    // disappears, nothing is drawn, though menu keeps its value.
    val openMenu = menu.value
    val menuCollection = if (openMenu != null) displayed.firstOrNull { it.id.value == openMenu.id } else null
    if (openMenu != null && menuCollection != null) {
        // Counts and cover art feed the preview cover shown inside the menu.
        val collectionCounts = forgeCollectionCounts(menuCollection)
        val coverArt = rememberCollectionCoverArt(menuCollection, catalog)
        ForgeCinematicActionMenu(
            stringResource(R.string.collections_menu_eyebrow),
            menuCollection.name,
            "collection-menu:${menuCollection.id.value}",
            openMenu.input,
            {
                // Dismissing the menu sends focus back to the card it was opened from.
                menu.value = null
                requestCardFocus(focusRequestId, focusGeneration, menuCollection.id.value)
            },
            forgeCollectionActions(displayed.size).map { action ->
                ForgeCinematicMenuAction(
                    libraryActionLabel(action),
                    {
                        // The menu closes before any action runs.
                        menu.value = null
                        when (action) {
                            ForgeCollectionAction.Open -> onOpenCollection(menuCollection.id)
                            ForgeCollectionAction.Rename -> nameRequest.value = NameRequest.Rename(menuCollection.id)
                            ForgeCollectionAction.Move -> {
                                // The session starts from the stored order, not from displayed,
                                // with the chosen collection as key. Focus stays on that card.
                                reorder.value = forgeStartReorder(
                                    persisted.value.orEmpty().map { it.id },
                                    menuCollection.id,
                                )
                                focusedId.value = menuCollection.id.value
                                requestCardFocus(focusRequestId, focusGeneration, menuCollection.id.value)
                            }
                            // Delete waits for the confirmation dialog below.
                            ForgeCollectionAction.Delete -> pendingDelete.value = menuCollection.id
                        }
                    },
                    { tint: Color -> LibraryActionGlyph(action, tint) },
                )
            },
            forgeCollectionCountLine(collectionCounts)
                .ifEmpty { stringResource(R.string.collections_cover_empty) },
        ) {
            // Unfocused preview of the collection's cover inside the menu.
            ForgeCollectionCover(
                menuCollection,
                forgeCollectionCoverColumns(coverArt.value),
                forgeCollectionTint(menuCollection.id),
                collectionCounts,
                focused = false,
            )
        }
    }
    // At most one name dialog is shown, chosen by nameRequest.
    when (val request = nameRequest.value) {
        NameRequest.Create -> {
            ForgeCollectionNameDialog(
                title = stringResource(R.string.collections_create_title),
                initialName = "",
                saveLabel = stringResource(R.string.collections_create),
                accent = "create",
                onDismiss = {
                    nameRequest.value = null
                    scope.launch {
                        // Waits a frame after the dialog leaves, then focuses the last focused
                        // card. With no cards or no saved id it focuses the empty-state button.
                        withFrameNanos { }
                        val current = focusedId.value
                        if (ids.isEmpty() || current == null) {
                            runCatching { emptyFocus.requestFocus() }
                        } else {
                            requestCardFocus(focusRequestId, focusGeneration, current)
                        }
                    }
                },
                onSave = { name ->
                    nameRequest.value = null
                    var createdId: CollectionId? = null
                    runWrite(
                        scope,
                        { ok ->
                            if (ok) {
                                // On success the new card is focused here only if it is already
                                // among the latest ids. Otherwise pendingCreated stays set and the
                                // ids effect focuses the card when it appears; whichever sees it
                                // first clears the marker.
                                feedback.announce(createdFeedback)
                                val id = createdId
                                if (id != null && id.value in latestIds.value) {
                                    pendingCreated.value = null
                                    focusedId.value = id.value
                                    requestCardFocus(focusRequestId, focusGeneration, id.value)
                                }
                            } else {
                                // On failure, which includes an exception or a null id, the marker
                                // is cleared so a later list change does not pull focus.
                                pendingCreated.value = null
                                feedback.announce(failedFeedback)
                            }
                        },
                    ) {
                        // The id is published before onDone runs, so the ids effect can focus the
                        // new card even if the list update arrives first.
                        val id = gateway.create(connectionId, name)
                        createdId = id
                        pendingCreated.value = id
                        // A null id counts as failure.
                        id != null
                    }
                },
            )
        }
        is NameRequest.Rename -> {
            // The rename dialog shows only while its collection exists in displayed.
            val renameCollection = displayed.firstOrNull { it.id == request.id }
            if (renameCollection != null) {
                // Dismiss and save both send focus back to the card at once. On save the rename
                // runs in the background, and only the feedback message depends on its result.
                ForgeCollectionNameDialog(
                    title = stringResource(R.string.collections_rename_title),
                    initialName = renameCollection.name,
                    saveLabel = stringResource(R.string.collections_save),
                    accent = "rename-${renameCollection.id.value}",
                    onDismiss = {
                        nameRequest.value = null
                        requestCardFocus(focusRequestId, focusGeneration, renameCollection.id.value)
                    },
                    onSave = { name ->
                        nameRequest.value = null
                        requestCardFocus(focusRequestId, focusGeneration, renameCollection.id.value)
                        runWrite(
                            scope,
                            { ok -> feedback.announce(if (ok) renamedFeedback else failedFeedback) },
                        ) {
                            // The result turns into the renamed or the failed message; focus has
                            // already moved.
                            gateway.rename(connectionId, renameCollection.id, name).isForgeSuccess()
                        }
                    },
                )
            }
        }
        null -> Unit
    }
    val deleteId = pendingDelete.value
    // Null when no delete is pending or the collection is gone, and then no dialog is shown.
    val deleteCollection = if (deleteId != null) displayed.firstOrNull { it.id == deleteId } else null
    if (deleteCollection != null) {
        SettingConfirmationDialog(
            stringResource(R.string.collections_delete_title, deleteCollection.name),
            stringResource(R.string.collections_delete_message),
            stringResource(R.string.collections_delete_confirm),
            {
                pendingDelete.value = null
                // Ids and the deleted id are captured before the write, so the ids effect can pick
                // a neighbour once the list changes.
                pendingFocus.value = LibraryPendingFocus(ids, deleteCollection.id.value)
                runWrite(
                    scope,
                    { ok ->
                        if (ok) {
                            feedback.announce(deletedFeedback)
                        } else {
                            // The list will not change after a failed delete, so the snapshot is
                            // dropped and focus returns to the card.
                            pendingFocus.value = null
                            feedback.announce(failedFeedback)
                            requestCardFocus(focusRequestId, focusGeneration, deleteCollection.id.value)
                        }
                    },
                ) {
                    gateway.delete(connectionId, deleteCollection.id).isForgeSuccess()
                }
            },
            {
                // Cancelling closes the dialog and refocuses the card it was opened for.
                pendingDelete.value = null
                requestCardFocus(focusRequestId, focusGeneration, deleteCollection.id.value)
            },
            true,
        )
    }
}

// Header of the collections library: eyebrow, title, summary line and either the
// move banner or the new-collection button.
@Composable
private fun LibraryHeader(
    collections: List<com.melsazo.app.shared.preferences.collections.UserCollection>?,
    statusLine: String,
    move: ForgeReorderSession<com.melsazo.app.shared.preferences.collections.CollectionId>?,
    newCollectionRequester: FocusRequester,
    onNew: () -> Unit,
    onLastFocusableDown: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                stringResource(R.string.collections_eyebrow).uppercase(),
                maxLines = 1,
                style = ForgeCinematicType.eyebrow,
            )
            Text(
                stringResource(R.string.collections_title),
                maxLines = 1,
                style = ForgeCinematicType.headline.copy(fontSize = 34.sp, lineHeight = 38.sp),
            )
            // Example: three collections holding 2, 0 and 5 entries give a total of 7, and the
            // plural texts for 3 and 7 are joined by a middle dot. A null or empty list gives no
            // summary.
            val summary = collections?.takeIf { it.isNotEmpty() }?.let { list ->
                val total = list.sumOf { it.entries.size }
                "${pluralStringResource(R.plurals.collections_count_collections, list.size, list.size)} · " +
                    pluralStringResource(R.plurals.collections_count_items, total, total)
            }
            // A blank status line is dropped, so an empty library shows only the status line, or
            // an empty text when that is blank too.
            Text(
                listOfNotNull(
                    summary,
                    statusLine.takeIf { it.isNotBlank() },
                ).joinToString("  ·  "),
                style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(24.dp))
        // Shows the move banner during a move and the new button when there are collections. While
        // loading or empty it shows nothing, since the empty view has its own create button.
        when {
            move != null -> {
                // The name comes from the passed list and is empty when the key is not found.
                val name = collections.orEmpty().firstOrNull { it.id == move.key }?.name.orEmpty()
                // The session position is zero-based and shown one-based, so position 0 of a
                // 6-item preview reads as 1 of 6.
                ForgeCollectionMoveBanner(
                    label = stringResource(R.string.collections_moving, name),
                    position = move.position + 1,
                    total = move.preview.size,
                    modifier = Modifier.width(420.dp),
                )
            }
            !collections.isNullOrEmpty() -> {
                // Only the key-down of D-pad Down is consumed and handed to onLastFocusableDown;
                // every other event passes through.
                val down = Modifier
                    .focusRequester(newCollectionRequester)
                    .onPreviewKeyEvent { e: KeyEvent ->
                        if (e.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
                            e.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN
                        ) {
                            onLastFocusableDown()
                            true
                        } else {
                            false
                        }
                    }
                ForgeCinematicPrimaryButton(
                    text = stringResource(R.string.collections_new),
                    onClick = onNew,
                    modifier = down,
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        }
    }
}

/**
 * A card of the library grid: [LibraryCard] with the grid's keys. While [reorderMode] is on, the
 * D-pad goes to [onMove], OK (on release) to [onCommitMove] and Back to the screen; otherwise Up
 * with nothing above the card leaves the grid through [onExitTop].
 */
@Composable
private fun ForgeCollectionCard(
    collection: UserCollection,
    catalog: ForgeCollectionCatalog,
    index: Int,
    focusRequester: FocusRequester,
    reorderMode: Boolean,
    onFocused: () -> Unit,
    onOpen: () -> Unit,
    onMenu: (TvContextMenuInputState) -> Unit,
    onMove: (KeyEvent) -> Unit,
    onCommitMove: () -> Unit,
    onExitTop: () -> Unit,
) {
    // Used to test whether any focusable lies above the card.
    val focusManager = LocalFocusManager.current
    LibraryCard(
        collection = collection,
        catalog = catalog,
        moving = reorderMode,
        dimmed = false,
        onFocused = onFocused,
        onClick = onOpen,
        onMenu = onMenu,
        modifier = Modifier
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                when {
                    reorderMode && event.forgeIsCenterUp() -> {
                        onCommitMove()
                        true
                    }
                    reorderMode && event.forgeIsBack() -> false
                    // Every other key, down or up, including those forgeGridDelta does not map, is
                    // consumed, so focus cannot leave the moving card.
                    reorderMode -> {
                        onMove(event)
                        true
                    }
                    // Only the key-down counts. moveFocus(Up) is tried first, and onExitTop runs
                    // only when it finds no target above.
                    event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
                        event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP &&
                        !focusManager.moveFocus(FocusDirection.Up) -> {
                        onExitTop()
                        true
                    }
                    else -> false
                }
            },
    )
}

/**
 * Draws one cover card and keeps its own focus flag. The flag drives the scale animation, the draw
 * order, the focus ring and the onFocused callback. In moving mode an accent border with a move
 * glyph replaces the ring.
 */
@Composable
private fun LibraryCard(
    collection: UserCollection,
    catalog: ForgeCollectionCatalog,
    moving: Boolean,
    dimmed: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onMenu: (TvContextMenuInputState) -> Unit,
    modifier: Modifier,
) {
    val colors = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    // Scales to 1.04 only when focused and not moving, so the moving card keeps its layout size;
    // the duration goes through forgeMotionMs.
    val scale by animateFloatAsState(
        targetValue = if (focused && !moving) 1.04f else 1f,
        animationSpec = tween(forgeMotionMs(150)),
        label = "collection-cover-scale",
    )
    val art by rememberCollectionCoverArt(collection, catalog)
    // Cover columns are recomputed only when the art changes, and counts only when the entries
    // change.
    val columns = remember(art) { forgeCollectionCoverColumns(art) }
    val counts = remember(collection.entries) { forgeCollectionCounts(collection) }
    val countLine = forgeCollectionCountLine(counts)
    val coverShape = RoundedCornerShape(ForgeCinematicShapes.tile)
    // Accessibility label for the long press, reused from the options hint text.
    val cardLabel = stringResource(R.string.collections_hint_options)
    // The focused card gets zIndex 1 so its scaled cover draws over its neighbours; the scale is a
    // layer effect after aspectRatio, so layout size does not change. onFocused fires only on the
    // switch into focus, not on every focus event. The count line becomes the state description.
    Box(
        modifier = modifier
            .zIndex(if (focused) 1f else 0f)
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .alpha(if (dimmed) 0.45f else 1f)
            .onFocusChanged(onFocusChanged = { focusInfo ->
                val state = focusInfo.isFocused
                if (state && !focused) { focused = true; onFocused() }
                if (!state) focused = false
            })
            .semantics { stateDescription = countLine }
            .forgeMenuKey { onMenu(TvContextMenuInputState.Armed) }
            .forgeTvRowPressable(onClick = onClick, onLongClick = onMenu, longClickLabel = cardLabel),
        contentAlignment = Alignment.TopStart,
    ) {
        val tint = forgeCollectionTint(collection.id)
        ForgeCollectionCover(collection, columns, tint, counts, focused = focused, modifier = Modifier.fillMaxSize().clip(coverShape))
        // The moving card gets the accent border and glyph; otherwise only a focused card gets the
        // focus ring.
        if (moving) {
            Box(modifier = Modifier.matchParentSize().border(2.dp, colors.accent, coverShape)) {
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(10.dp).clip(RoundedCornerShape(ForgeCinematicShapes.pill)).background(colors.bg0.copy(alpha = 0.70f)).padding(6.dp)) {
                    ForgeGlyphMove(colors.accent)
                }
            }
        } else if (focused) {
            Box(modifier = Modifier.matchParentSize().border(ForgeCinematicFocus.ringWidth, colors.focus, coverShape))
        }
    }
}

/**
 * Empty state with text and a create button on the left and fanned placeholder tiles on the right;
 * the button carries the requester the screen uses when the list is empty.
 */
@Composable
private fun EmptyLibrary(
    type: ConnectionType?,
    focus: FocusRequester,
    onCreate: () -> Unit
) {
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f).padding(end = 32.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Box(modifier = Modifier.width(28.dp).height(2.dp).background(ForgeCinematicColors.accent))
            Text(stringResource(R.string.collections_empty_title), maxLines = 2, style = ForgeCinematicType.display.copy(fontSize = 38.sp, lineHeight = 42.sp))
            // Xtream connections get one body text; every other type, and null, gets the other.
            val body = if (type == ConnectionType.Xtream) {
                stringResource(R.string.collections_empty_body)
            } else {
                stringResource(R.string.collections_empty_body_live)
            }
            Text(body, modifier = Modifier.width(440.dp), maxLines = 4, style = ForgeCinematicType.body.copy(fontSize = 15.sp, lineHeight = 22.sp))
            Spacer(Modifier.height(4.dp))
            ForgeCinematicPrimaryButton(
                text = stringResource(R.string.collections_create_first),
                onClick = onCreate,
                modifier = Modifier.focusRequester(focus)
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
        // Three stacked placeholder tiles fanned on the right.
        Box(modifier = Modifier.width(360.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
            // Each triple is index, vertical offset in dp and alpha.
            val layers = listOf(
                Triple(0, -46, 0.3f),
                Triple(1, 0, 0.55f),
                Triple(2, 46, 1.0f)
            )
            // The horizontal offset is 0.6 times the vertical one, so the tiles sit at (-27.6,
            // -46), (0, 0) and (27.6, 46) dp. They are drawn in list order, so the fully opaque
            // last tile lies on top.
            layers.forEach { (index, offset, alpha) ->
                val tint = listOf(
                    ForgeCollectionNeutralTint,
                    ForgeCollectionTint(Color(0xFF0E2A33), Color(0xFF1F5C6B)),
                    ForgeCollectionTint(Color(0xFF2E2210), Color(0xFF6E5126))
                )[index]
                // Each tile is a glow-to-deep gradient of its tint with a faint white outline and
                // two placeholder bars near the bottom.
                Box(
                    modifier = Modifier
                        .offset(x = (0.6f * offset).dp, y = offset.dp)
                        .width(250.dp)
                        .aspectRatio(16f / 9f)
                        .alpha(alpha)
                        .clip(RoundedCornerShape(ForgeCinematicShapes.tile))
                        .background(Brush.linearGradient(listOf(tint.glow, tint.deep)))
                        .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(ForgeCinematicShapes.tile))
                ) {
                    Box(modifier = Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                            Box(modifier = Modifier.width(110.dp).height(8.dp).clip(RoundedCornerShape(4.dp)).background(Color.White.copy(alpha = 0.22f)))
                            Box(modifier = Modifier.width(70.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color.White.copy(alpha = 0.12f)))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps an action to its menu label resource.
 */
@Composable
private fun libraryActionLabel(action: ForgeCollectionAction): String {
    return stringResource(
        when (action) {
            ForgeCollectionAction.Open -> R.string.collections_action_open
            ForgeCollectionAction.Rename -> R.string.collections_action_rename
            ForgeCollectionAction.Move -> R.string.collections_action_move
            ForgeCollectionAction.Delete -> R.string.collections_action_delete
        },
    )
}

/**
 * Draws the menu glyph for an action in the given tint.
 */
@Composable
private fun LibraryActionGlyph(
    action: ForgeCollectionAction,
    tint: Color,
) {
    when (action) {
        ForgeCollectionAction.Open -> ForgeGlyphOpen(tint)
        ForgeCollectionAction.Rename -> ForgeGlyphEdit(tint)
        ForgeCollectionAction.Move -> ForgeGlyphMove(tint)
        ForgeCollectionAction.Delete -> ForgeGlyphTrash(tint)
    }
}

/**
 * Small accessors over the screen's state holders, so the move, focus and action helpers below can
 * work on plain state objects.
 */
private fun readReorderSession(
    state: MutableState<ForgeReorderSession<CollectionId>?>,
): ForgeReorderSession<CollectionId>? = state.value

private fun setReorderSession(
    state: MutableState<ForgeReorderSession<CollectionId>?>,
    value: ForgeReorderSession<CollectionId>?,
) {
    state.value = value
}

/**
 * Null while the first list is still loading.
 */
private fun libraryCollections(state: State<List<UserCollection>?>): List<UserCollection>? = state.value

private fun setMoveTarget(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setFocusedId(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Writes the given value; requestCardFocus passes the current value plus one.
 */
private fun bumpFocusTick(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setNameRequest(state: MutableState<NameRequest?>, value: NameRequest?) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMoveTarget(state: MutableState<String?>): String? = state.value

private fun readFocusedId(state: MutableState<String?>): String? = state.value

private fun readFocusTick(state: MutableIntState): Int = state.intValue

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingFocus(state: MutableState<LibraryPendingFocus?>): LibraryPendingFocus? = state.value

private fun readTargetId(state: MutableState<String?>): String? = state.value

/**
 * Stores the target id and increments the counter, for example from 3 to 4. The counter change
 * relaunches the focus effect, so asking for the same id twice still refocuses. A null id is
 * ignored.
 */
private fun requestCardFocus(
    focusedId: MutableState<String?>,
    focusTick: MutableIntState,
    id: String?,
) {
    if (id == null) return
    setFocusedId(focusedId, id)
    bumpFocusTick(focusTick, readFocusTick(focusTick) + 1)
}

/**
 * Moves focus to the card the shared resolver picks from [ids]; when it yields no card,
 * falls back to [searchFocus].
 */
private fun focusGrid(
    ids: List<String>,
    moveTargetId: MutableState<String?>,
    focusedId: MutableState<String?>,
    focusTick: MutableIntState,
    searchFocus: FocusRequester,
) {
    // The first state's value is the hint passed to forgeCatalogResolveFocus with the current ids.
    val target = forgeCatalogResolveFocus(readMoveTarget(moveTargetId), ids)
    val id = target?.id
    if (id != null) {
        requestCardFocus(focusedId, focusTick, id)
    } else {
        runCatching { searchFocus.requestFocus() }
    }
}

private fun readMenu(state: MutableState<LibraryMenu?>): LibraryMenu? = state.value

private fun readNameRequest(state: MutableState<NameRequest?>): NameRequest? = state.value

/**
 * Gives the raw string of the stored id, or null.
 */
private fun readCollectionId(state: MutableState<CollectionId?>): String? =
    state.value?.value

/**
 * A null id clears the state; otherwise the string goes through CollectionId.from.
 */
private fun setCollectionId(state: MutableState<CollectionId?>, id: String?) {
    state.value = id?.let(CollectionId::from)
}

/**
 * Launches [write] in [scope] and passes whether it succeeded to [onDone]; an exception
 * other than cancellation counts as failure.
 */
private fun runWrite(
    scope: CoroutineScope,
    onDone: (Boolean) -> Unit = {},
    write: suspend () -> Boolean,
) {
    scope.launch {
        // onDone runs in the same coroutine after write returns. Cancellation is rethrown, so the
        // coroutine ends without calling onDone, for example when the screen's scope is cancelled.
        val ok = try {
            write()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            false
        }
        // Reached for success and for failures that were caught.
        onDone(ok)
    }
}

/**
 * Starts a move from the observed order with the given id as key. It returns with nothing changed
 * when the id does not convert or forgeStartReorder gives no session; otherwise it records the id
 * as move target.
 */
private fun startMove(
    liveState: State<List<UserCollection>?>,
    reorderSession: MutableState<ForgeReorderSession<CollectionId>?>,
    moveTargetId: MutableState<String?>,
    focusedId: MutableState<String?>,
    focusTick: MutableIntState,
    id: String,
) {
    val snapshot = libraryCollections(liveState).orEmpty().map { it.id }
    val session = forgeStartReorder(snapshot, CollectionId.from(id) ?: return) ?: return
    setReorderSession(reorderSession, session)
    setMoveTarget(moveTargetId, id)
    // Keep focus on the card being moved.
    requestCardFocus(focusedId, focusTick, id)
}

/**
 * Ends the current move without writing. It does nothing when there is no session or while a save
 * is running. The cancel message is announced only if the session changed, and focus returns to
 * the moved card.
 */
private fun cancelMove(
    feedback: ForgeCollectionFeedback,
    canceledMessage: String,
    reorderSession: MutableState<ForgeReorderSession<CollectionId>?>,
    busy: MutableState<Boolean>,
    focusedId: MutableState<String?>,
    focusTick: MutableIntState,
) {
    val session = readReorderSession(reorderSession) ?: return
    if (readBusy(busy)) return
    setReorderSession(reorderSession, null)
    if (session.changed) feedback.announce(canceledMessage)
    requestCardFocus(focusedId, focusTick, session.key.value)
}

/**
 * An unchanged session ends without a write. Otherwise it marks busy and writes the preview order.
 * On completion it clears the session and busy, announces the result and refocuses the moved card.
 */
private fun confirmMove(
    reorderSession: MutableState<ForgeReorderSession<CollectionId>?>,
    busy: MutableState<Boolean>,
    focusedId: MutableState<String?>,
    focusTick: MutableIntState,
    feedback: ForgeCollectionFeedback,
    appliedMessage: String,
    failedMessage: String,
    gateway: ForgeCollectionsGateway,
    connectionId: ConnectionId,
    coroutineScope: CoroutineScope,
) {
    val session = readReorderSession(reorderSession) ?: return
    if (readBusy(busy)) return
    if (!session.changed) {
        setReorderSession(reorderSession, null)
        requestCardFocus(focusedId, focusTick, session.key.value)
        return
    }
    setBusy(busy, true)
    runWrite(
        coroutineScope,
        onDone = { ok ->
            setReorderSession(reorderSession, null)
            setBusy(busy, false)
            feedback.announce(if (ok) appliedMessage else failedMessage)
            requestCardFocus(focusedId, focusTick, session.key.value)
        },
    ) { gateway.reorder(connectionId, session.preview).isForgeSuccess() }
}

/**
 * Runs a menu action for a collection: open navigates, rename opens the name dialog, move starts a
 * session through startMove, and delete waits for confirmation.
 */
private fun perform(
    onOpenCollection: (CollectionId) -> Unit,
    nameRequest: MutableState<NameRequest?>,
    liveState: State<List<UserCollection>?>,
    reorderSession: MutableState<ForgeReorderSession<CollectionId>?>,
    moveTargetId: MutableState<String?>,
    focusedId: MutableState<String?>,
    focusTick: MutableIntState,
    pendingDelete: MutableState<CollectionId?>,
    collection: UserCollection,
    action: ForgeCollectionAction,
) {
    when (action) {
        ForgeCollectionAction.Open -> onOpenCollection(collection.id)
        ForgeCollectionAction.Rename -> setNameRequest(nameRequest, NameRequest.Rename(collection.id))
        ForgeCollectionAction.Move -> startMove(liveState, reorderSession, moveTargetId, focusedId, focusTick, collection.id.value)
        ForgeCollectionAction.Delete -> setCollectionId(pendingDelete, collection.id.value)
    }
}

private fun readSecondTargetId(state: MutableState<String?>): String? = state.value
