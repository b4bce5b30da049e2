/*
 * Lays out the collections library as a keyboard-driven grid of cards and holds the small handlers
 * that close menus, rename and move dialogs and then put focus back on a card. The grid's column
 * count comes from the measured width and feeds both the layout and the key handler. Each handler
 * clears its open menu or request state first and then sends focus through requestCardFocus, which
 * takes the shared pendingFocus and focusIndex states. Rename and move writes run through
 * runWrite, and their boolean result picks either a formatted success message or a fixed error
 * message for feedback.announce.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.preferences.collections.UserCollection
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Grid of collection cards; the column count follows the available width.
@Composable
private fun collectionsGrid(
    boxScope: BoxWithConstraintsScope,
    collections: List<UserCollection>,
    collectionIds: List<String>,
    counts: HashMap<String, ForgeCollectionCounts>,
    reorderSession: ForgeReorderSession,
    catalog: ForgeCollectionCatalog,
    gridState: LazyGridState,
    focusIndex: MutableIntState,
    focusRequester: FocusRequester,
    gatewayTag: String,
    gateway: ForgeCollectionsGateway,
    pendingFocus: MutableState<String?>,
    openMenu: MutableState<LibraryMenu?>,
    menuRequest: MutableState<MenuRequest?>,
    pendingMove: MutableState<CollectionId?>,
    scope: CoroutineScope,
    feedback: ForgeCollectionFeedback,
    successFormat: String,
    failureMessage: String,
    focusedId: MutableState<String?>,
    onAction: (UserCollection) -> Unit,
) {
    // maxWidth is in dp and toInt truncates it, so 1000.7 dp is passed as 1000; 18 is the same
    // value used for both grid spacings below.
    val columns = forgeCollectionsGridColumns(boxScope.maxWidth.value.toInt(), 250, 18, 2, 5)

    // GridCells.Fixed uses exactly the computed count, so the key handler and the layout agree on
    // how many cards make up a row.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(
                remember(
                    focusedId,
                    columns,
                    pendingMove,
                    scope,
                    feedback,
                    successFormat,
                    failureMessage,
                    gateway,
                    gatewayTag,
                    collectionIds,
                    openMenu,
                    boxScope,
                ) {
                    // remember rebuilds the handler only when one of the listed keys changes, so a
                    // new column count or a new id list yields a handler built with the current
                    // values; states not in the key list are the same objects across
                    // recompositions.
                    GridKeyHandler(
                        columns = columns,
                        collectionIds = collectionIds,
                        boxScope = boxScope,
                        focusedCollectionId = focusedId,
                        pendingMove = pendingMove,
                        pendingFocus = pendingFocus,
                        focusIndex = focusIndex,
                        feedback = feedback,
                        successFormat = successFormat,
                        failureMessage = failureMessage,
                        gateway = gateway,
                        gatewayTag = gatewayTag,
                        scope = scope,
                        openMenu = openMenu,
                        focusRequester = focusRequester,
                    )
                },
            ),
        state = gridState,
        contentPadding = PaddingValues(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Keying items by collection id keeps each card's composition attached to its collection
        // when the order changes; Compose requires these keys to be unique, so two collections
        // with the same id would fail here.
        itemsIndexed(
            items = collections,
            key = { _, c -> c.id },
        ) { _, collection ->
            val cardCounts = counts[collection.id]
            CollectionCard(
                collection = collection,
                counts = cardCounts,
                reorderSession = reorderSession,
                catalog = catalog,
                openMenu = openMenu,
                focusedCollectionId = focusedId,
                onAction = onAction,
                menuRequest = menuRequest,
            )
        }
    }
}

private fun dismissMenuAndFocusCard(
    collection: UserCollection,
    openMenu: MutableState<LibraryMenu?>,
    pendingFocus: MutableState<String?>,
    focusIndex: MutableIntState,
) {
    // The menu is cleared before focus is requested, so the focus request is not made while the
    // menu is still open.
    openMenu.value = null
    requestCardFocus(pendingFocus, focusIndex, collection.id)
}

@Composable
private fun CollectionCardCover(
    collection: UserCollection,
    counts: ForgeCollectionCounts,
    art: State<List<ForgeCollectionArt>>,
) {
    // Reading art.value during composition subscribes this cover to the art state, so the cover
    // recomposes when the art list changes; the tint is computed from the collection id alone.
    ForgeCollectionCover(
        collection = collection,
        columns = forgeCollectionCoverColumns(art.value),
        tint = forgeCollectionTint(collection.id),
        counts = counts,
        focused = false,
        modifier = Modifier.width(112.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)),
        false,
    )
}

/**
 * Closes the card menu, restores card focus for actions that stay on the card, and then hands the
 * action to perform with all the shared state it may change.
 */
private fun performCardAction(
    action: ForgeCollectionAction,
    collection: UserCollection,
    openMenu: MutableState<LibraryMenu?>,
    pendingFocus: MutableState<String?>,
    focusIndex: MutableIntState,
    onAction: (UserCollection) -> Unit,
    nameRequest: MutableState<NameRequest?>,
    orderedIds: State<List<String>>,
    pendingMove: MutableState<CollectionId?>,
    movingId: MutableState<String?>,
    deleteRequest: MutableState<UserCollection?>,
) {
    // The menu is closed for every action, including those excluded from the focus request below.
    openMenu.value = null
    // Rename, delete and open move focus elsewhere themselves.
    if (action != ForgeCollectionAction.Rename &&
        action != ForgeCollectionAction.Delete &&
        action != ForgeCollectionAction.Open
    ) {
        requestCardFocus(pendingFocus, focusIndex, collection.id)
    }
    perform(
        onAction = onAction,
        nameRequest = nameRequest,
        orderedIds = orderedIds,
        pendingMove = pendingMove,
        movingId = movingId,
        pendingFocus = pendingFocus,
        focusIndex = focusIndex,
        deleteRequest = deleteRequest,
        collection = collection,
        action = action,
    )
}

/**
 * Cancelling the name dialog sends focus to the external requester when there are no collections,
 * because no card exists to receive it.
 */
private fun dismissNameRequestAndFocus(
    ids: List<String>,
    scope: CoroutineScope,
    nameRequest: MutableState<NameRequest?>,
    requester: FocusRequester,
    focusedId: MutableState<String?>,
    pendingFocus: MutableState<String?>,
    focusIndex: MutableIntState,
) {
    nameRequest.value = null
    if (ids.isEmpty()) {
        // requestFocus runs in a launched coroutine, so it happens after this call returns rather
        // than during it.
        scope.launch { requester.requestFocus() }
    } else {
        // focusedId.value may be null here, and that null is passed to requestCardFocus as is.
        requestCardFocus(pendingFocus, focusIndex, focusedId.value)
    }
}

// Announces the write result; if the target card still exists, leaves moving mode and focuses it.
private fun announceAndRefocus(
    feedback: ForgeCollectionFeedback,
    successFormat: String,
    verb: String,
    failureMessage: String,
    targetId: Ref.ObjectRef<String?>,
    orderedIds: State<List<String>>,
    movingId: MutableState<String?>,
    focusedId: MutableState<String?>,
    pendingFocus: MutableState<String?>,
    focusIndex: MutableIntState,
    success: Boolean,
) {
    // successFormat is a String.format pattern filled with verb; with a pattern such as "%s saved"
    // and verb "Moved" the message becomes "Moved saved".
    feedback.announce(
        if (success) successFormat.format(verb) else failureMessage,
    )
    // targetId is a mutable reference, so this reads whatever id it holds at the moment the result
    // arrives, not when the write started.
    val collectionId = targetId.element
    // A card removed while the write ran is not in orderedIds, so moving mode and focus stay
    // unchanged in that case.
    if (collectionId != null && orderedIds.value.contains(collectionId)) {
        movingId.value = null
        focusedId.value = collectionId
        requestCardFocus(pendingFocus, focusIndex, collectionId)
    }
}

private fun dismissRenameAndFocus(
    collection: UserCollection,
    nameRequest: MutableState<NameRequest?>,
    pendingFocus: MutableState<String?>,
    focusIndex: MutableIntState,
) {
    nameRequest.value = null
    requestCardFocus(pendingFocus, focusIndex, collection.id)
}

/**
 * Closes the rename dialog and refocuses the card at once, then saves only if the name changed;
 * the write result is announced later.
 */
private fun confirmRename(
    collection: UserCollection,
    nameRequest: MutableState<NameRequest?>,
    pendingFocus: MutableState<String?>,
    focusIndex: MutableIntState,
    feedback: ForgeCollectionFeedback,
    renamedFormat: String,
    saveError: String,
    gateway: ForgeCollectionsGateway,
    gatewayTag: String,
    scope: CoroutineScope,
    newName: String,
) {
    nameRequest.value = null
    requestCardFocus(pendingFocus, focusIndex, collection.id)
    // An unchanged name skips both the gateway write and the announcement, so confirming without
    // edits makes no save and shows no message.
    if (newName != collection.name) {
        val renameWrite: suspend () -> Boolean = { gateway.renameCollection(gatewayTag, collection, newName) }
        runWrite(
            scope = scope,
            onResult = { success ->
                feedback.announce(
                    if (success) {
                        // The message uses the new name, because collection still holds the old
                        // one.
                        renamedFormat.format(newName)
                    } else {
                        saveError
                    },
                )
            },
            write = renameWrite,
        )
    }
}

private fun dismissMoveAndFocus(
    collection: UserCollection,
    pendingCollection: MutableState<CollectionId?>,
    pendingFocus: MutableState<String?>,
    focusIndex: MutableIntState,
) {
    pendingCollection.value = null
    requestCardFocus(pendingFocus, focusIndex, collection.id)
}

/**
 * Closes the move prompt, records where focus should land after the move, and runs the gateway
 * move with feedback on the result.
 */
private fun confirmMove(
    ids: List<String>,
    collection: UserCollection,
    pendingCollection: MutableState<CollectionId?>,
    pendingFocus: MutableState<LibraryPendingFocus?>,
    feedback: ForgeCollectionFeedback,
    successFormat: String,
    saveError: String,
    focusedId: MutableState<String?>,
    focusIndex: MutableIntState,
    gateway: ForgeCollectionsGateway,
    gatewayTag: String,
    scope: CoroutineScope,
) {
    pendingCollection.value = null
    // The id list is captured together with the collection id before the write, so a later handler
    // can tell whether the list has changed since the move began.
    pendingFocus.value = LibraryPendingFocus(ids, collection.id)
    val moveWrite: suspend () -> Boolean = { gateway.moveCollection(gatewayTag, collection) }
    runWrite(
        scope = scope,
        onResult = { success ->
            feedback.announce(
                if (success) {
                    successFormat.format(collection.name)
                } else {
                    saveError
                },
            )
            // On failure the card is still there, so focus it again.
            if (!success) {
                // Clearing the pending focus drops the post-move target, and the card is then
                // focused directly through focusedId.
                pendingFocus.value = null
                requestCardFocus(focusedId, focusIndex, collection.id)
            }
        },
        write = moveWrite,
    )
}
