/*
 * Handles key events for a collection grid in one of two modes, chosen by whether a reorder
 * session is active. While a session exists, a grid movement steps the session and asks for focus
 * on the moved item. A center release passes the rows and shared state to confirmMove, and every
 * key except back is consumed. Without a session, an upward move from a first-row item bumps a
 * header generation counter so the header can react, and every other key is returned unconsumed.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.UserCollection

import kotlinx.coroutines.CoroutineScope

internal class CollectionKeyEventHandler(
    private val columns: Int,
    private val visibleKeys: List<String>,
    private val moveSession: MutableState<ForgeReorderSession<String>?>,
    private val committing: MutableState<Boolean>,
    private val focusRequestKey: MutableState<String?>,
    private val focusGeneration: MutableIntState,
    private val rows: List<ForgeCollectionItemRow>,
    private val feedback: ForgeCollectionFeedback,
    private val orderSavedText: String,
    private val failedText: String,
    private val gateway: ForgeCollectionsGateway,
    private val connectionId: ConnectionId,
    private val collection: UserCollection,
    private val coroutines: CoroutineScope,
    private val focusedKey: MutableState<String?>,
    private val itemHasFocus: MutableState<Boolean>,
    private val headerGeneration: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val session = moveSession.value
        if (session != null) {
            // While moving an item, arrows shift it, center confirms and back is left to the caller.
            val delta = event.forgeGridDelta(columns)
            when {
                delta != null -> {
                    // Steps are ignored while a commit is in flight, but focus is still requested
                    // so the moving item keeps it.
                    if (!committing.value) moveSession.value = session.step(delta)
                    // The key comes from the session read before stepping.
                    focusRequestKey.requestItemFocus(focusGeneration, session.key)
                }

                event.forgeIsCenterUp() -> rows.confirmMove(
                    moveSession = moveSession,
                    committing = committing,
                    focusRequestKey = focusRequestKey,
                    focusGeneration = focusGeneration,
                    feedback = feedback,
                    orderSavedText = orderSavedText,
                    failedText = failedText,
                    gateway = gateway,
                    connectionId = connectionId,
                    collection = collection,
                    coroutines = coroutines
                )

                // Back is reported unconsumed, so whoever installed this handler decides whether
                // to cancel the move.
                event.forgeIsBack() -> return false
            }
            // All other keys are swallowed during a move so they never reach other handlers.
            return true
        }
        // Moving up from the first grid row hands focus to the header.
        val index = visibleKeys.indexOf(focusedKey.value)
        // indexOf gives -1 when the focused key is null or not in visibleKeys, which skips this
        // branch; a delta of exactly -columns means a move up by one row.
        if (itemHasFocus.value && index >= 0 && event.forgeGridDelta(columns) == -columns &&
            forgeGridIsFirstRow(index, columns)
        ) {
            // Incrementing the counter rather than setting a flag makes every press a new change,
            // even a repeated one.
            headerGeneration.intValue = headerGeneration.intValue + 1
            return true
        }
        return false
    }
}
