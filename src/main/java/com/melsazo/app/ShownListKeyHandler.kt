/*
 * Builds the key handler for the shown-category list: it swallows every key during a move and
 * hands focus into the list on D-pad right.
 */
package com.melsazo.app

import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

internal fun ForgeShownListKeyHandler(
    moving: ForgeCategoryMoveSession?,
    shownIds: List<String>,
    focusedId: MutableState<String>,
    focusRequestId: MutableState<String>,
    focusGeneration: MutableIntState,
    searchFocus: FocusRequester,
): (KeyEvent) -> Boolean = { event ->
    when {
        // Keys are swallowed while a row is being moved
        moving != null -> true
        // Right is taken only when ids are shown; with an empty list it returns false for other
        // handlers.
        isKeyDown(event, KEYCODE_DPAD_RIGHT) && shownIds.isNotEmpty() -> {
            focusList(shownIds, focusedId, focusRequestId, focusGeneration, searchFocus)
            true
        }
        else -> false
    }
}
