package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.UserCollection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readReorderSession(
    state: MutableState<ForgeReorderSession<CollectionId>?>,
): ForgeReorderSession<CollectionId>? = state.value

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

private fun requestCardFocus(
    focusedId: MutableState<String?>,
    focusTick: MutableIntState,
    id: String?,
) {
    if (id == null) return
    setFocusedId(focusedId, id)
    // The tick is bumped even when the id is unchanged, so asking again for the same card still
    // counts as a new focus request.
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
    val target = forgeCatalogResolveFocus(readMoveTarget(moveTargetId), ids)
    val id = target?.id
    if (id != null) {
        requestCardFocus(focusedId, focusTick, id)
    } else {
        // requestFocus can throw, for example when the requester is not attached yet, so a failed
        // fallback is dropped instead of propagating.
        runCatching { searchFocus.requestFocus() }
    }
}

private fun readMenu(state: MutableState<LibraryMenu?>): LibraryMenu? = state.value

private fun readNameRequest(state: MutableState<NameRequest?>): NameRequest? = state.value

private fun readCollectionId(state: MutableState<CollectionId?>): String? =
    state.value?.value

private fun setCollectionId(state: MutableState<CollectionId?>, id: String?) {
    // A null id clears the pending value instead of wrapping it.
    state.value = id?.let(::CollectionId)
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
        val ok = try {
            write()
        } catch (failure: CancellationException) {
            // Cancellation is rethrown rather than reported as a failed write, so onDone never
            // runs when the scope is cancelled.
            throw failure
        } catch (failure: Exception) {
            false
        }
        onDone(ok)
    }
}

private fun startMove(
    liveState: State<List<UserCollection>?>,
    reorderSession: MutableState<ForgeReorderSession<CollectionId>?>,
    moveTargetId: MutableState<String?>,
    focusedId: MutableState<String?>,
    focusTick: MutableIntState,
    id: String,
) {
    // The order is taken from the live list at this moment; a null list starts from an empty
    // order.
    val snapshot = libraryCollections(liveState).orEmpty().map { it.id }
    // When no session can be started, the move mode, target and focus are left as they were.
    val session = forgeStartReorder(snapshot, CollectionId(id)) ?: return
    setReorderSession(reorderSession, session)
    setMoveTarget(moveTargetId, id)
    // Keep focus on the card being moved.
    requestCardFocus(focusedId, focusTick, id)
}

private fun cancelMove(
    feedback: ForgeCollectionFeedback,
    canceledMessage: String,
    reorderSession: MutableState<ForgeReorderSession<CollectionId>?>,
    busy: MutableState<Boolean>,
    focusedId: MutableState<String?>,
    focusTick: MutableIntState,
) {
    val session = readReorderSession(reorderSession) ?: return
    // While a reorder write is pending, cancel is ignored and the session stays until onDone
    // clears it.
    if (readBusy(busy)) return
    setReorderSession(reorderSession, null)
    // Only announce the cancel when the order had actually been changed.
    if (session.changed) feedback.announce(canceledMessage)
    requestCardFocus(focusedId, focusTick, session.key.value)
}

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
    // An unchanged order closes the session without writing or announcing anything.
    if (!session.changed) {
        setReorderSession(reorderSession, null)
        requestCardFocus(focusedId, focusTick, session.key.value)
        return
    }
    // Set before launching so a second confirm or a cancel arriving while the write is in flight
    // is ignored by the busy checks.
    setBusy(busy, true)
    runWrite(
        coroutineScope,
        onDone = { ok ->
            setReorderSession(reorderSession, null)
            setBusy(busy, false)
            feedback.announce(if (ok) appliedMessage else failedMessage)
            requestCardFocus(focusedId, focusTick, session.key.value)
        },
    ) { isForgeSuccess(gateway.reorder(connectionId, session.preview)) }
}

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
