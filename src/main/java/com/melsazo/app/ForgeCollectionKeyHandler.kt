package com.melsazo.app

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.CollectionId
import kotlinx.coroutines.CoroutineScope

/**
 * Key handling for the collections grid. While a move is active, arrows step the
 * moved card, center-up confirms the move and back is left unhandled; otherwise
 * Up from the first row moves focus to [newFocus].
 */
private class ForgeCollectionKeyHandler(
    private val columns: Int,
    private val ids: List<String>,
    private val boxWithConstraintsScope: BoxWithConstraintsScope,
    private val moveSessionDelegate: androidx.compose.runtime.MutableState<ForgeReorderSession<CollectionId>?>,
    private val committingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val focusRequestIdDelegate: androidx.compose.runtime.MutableState<String?>,
    private val focusGenerationDelegate: androidx.compose.runtime.MutableIntState,
    private val feedback: ForgeCollectionFeedback,
    private val orderSavedText: String,
    private val failedText: String,
    private val gateway: ForgeCollectionsGateway,
    private val connectionId: ConnectionId,
    private val coroutines: CoroutineScope,
    private val focusedIdDelegate: androidx.compose.runtime.MutableState<String?>,
    private val newFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val moveSession = moveSessionDelegate.value
        if (moveSession != null) {
            val delta = forgeGridDelta(keyEvent, columns)
            if (delta != null) {
                // No step while the order is being committed; focus still follows the moved card.
                if (!committingDelegate.value) moveSessionDelegate.value = moveSession.step(delta)
                // The card key comes from the session read before this step.
                requestCardFocus(
                    focusRequestIdDelegate,
                    focusGenerationDelegate,
                    moveSession.key.value
                )
            } else if (forgeIsCenterUp(keyEvent)) {
                confirmMove(
                    moveSessionDelegate,
                    committingDelegate,
                    focusRequestIdDelegate,
                    focusGenerationDelegate,
                    feedback,
                    orderSavedText,
                    failedText,
                    gateway,
                    connectionId,
                    coroutines
                )
            } else if (forgeIsBack(keyEvent)) {
                // Back returns false, so an outer handler still receives it during a move.
                return false
            }
            // Every other key is consumed while a move is active, so default focus navigation
            // cannot move focus away.
            return true
        }

        // Up from the first row moves focus to newFocus.
        val focused = ids.indexOf(focusedIdDelegate.value)
        // focused is -1 when the focused id is null or not in ids, and the >= 0 check keeps that
        // from counting as the first row. With 4 columns, Up gives a delta of -4.
        if (forgeGridDelta(keyEvent, columns) == -columns && focused >= 0 &&
            forgeGridIsFirstRow(focused, columns)
        ) {
            // The key is consumed even if the focus request fails.
            runCatching { newFocus.requestFocus() }
            return true
        }

        // Outside a move, keys other than Up from the first row go on to default handling.
        return false
    }
}
