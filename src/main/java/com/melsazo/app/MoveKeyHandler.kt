/*
 * Builds the key handler for a category list that works in two modes. While moveSession holds a
 * session, D-pad up and down step the row, releasing the center key confirms through confirmMove,
 * and almost every other key is consumed. Otherwise only D-pad left is taken, which sends focus to
 * the filter control.
 */
package com.melsazo.app

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import com.melsazo.app.shared.preferences.category.CategoryMove
import com.melsazo.app.shared.preferences.category.CategoryScope

import kotlinx.coroutines.CoroutineScope

internal fun BoxScope.ForgeMoveKeyHandler(
    moveSession: MutableState<ForgeCategoryMoveSession?>,
    committing: MutableState<Boolean>,
    focusRequestId: MutableState<String>,
    focusGeneration: MutableIntState,
    coroutines: CoroutineScope,
    strings: ManagerStrings,
    gateway: ForgeCategoryPreferencesGateway,
    scope: CategoryScope,
    feedback: MutableState<String>,
    feedbackGeneration: MutableIntState,
    filterFocus: List<FocusRequester>,
    filter: ForgeCategoryFilter,
): (KeyEvent) -> Boolean = { event ->
    val session = moveSession.value
    if (session != null) {
        // The action is read along with the code because the branches act on press or release, not
        // on both.
        val keyCode = event.nativeKeyEvent.keyCode
        val action = event.nativeKeyEvent.action
        when {
            action == ACTION_DOWN && keyCode == KEYCODE_DPAD_UP -> {
                // While committing is true the session is left as it is, but the key is still
                // consumed and the row refocused.
                if (!committing.value) {
                    moveSession.value = step(session, CategoryMove.Up)
                }
                // Focus is requested by the categoryId of the session read when this event
                // started.
                requestRowFocus(focusRequestId, focusGeneration, session.categoryId)
                true
            }
            action == ACTION_DOWN && keyCode == KEYCODE_DPAD_DOWN -> {
                if (!committing.value) {
                    moveSession.value = step(session, CategoryMove.Down)
                }
                requestRowFocus(focusRequestId, focusGeneration, session.categoryId)
                true
            }
            // Confirmation happens on release; the matching press falls to the else branch and is
            // swallowed.
            isCenterKey(keyCode) && action == ACTION_UP -> {
                confirmMove(
                    coroutines,
                    moveSession,
                    committing,
                    focusRequestId,
                    focusGeneration,
                    strings,
                    gateway,
                    scope,
                    feedback,
                    feedbackGeneration
                )
                true
            }
            // Back is left to the outer handler
            keyCode == KEYCODE_BACK -> false
            else -> true
        }
    } else if (isKeyDown(event, KEYCODE_DPAD_LEFT)) {
        // The filter index is the current filter's ordinal; runCatching drops any failure from
        // requestFocus so the key still counts as handled.
        runCatching { filterFocus[filter.ordinal].requestFocus() }
        true
    } else {
        // Returning false leaves keys to the rest of the key-event chain.
        false
    }
}
