/*
 * Key callback for the list: a right press moves focus into the shown entries through focusList
 * and consumes the event, while other keys are left unconsumed.
 */
package com.melsazo.app

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

private class ShownListKeyHandler(
    private val shownIds: List<String>,
    private val enabled: Boolean,
    private val focusedId: MutableState<String>,
    private val focusRequestId: MutableState<String>,
    private val focusGeneration: MutableIntState,
    private val searchFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * shownIds and enabled are fixed when the handler is built, so the check uses the state from
     * that moment.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // DPAD_RIGHT springt in die Liste, sofern Eintraege sichtbar sind und die Liste aktiv ist.
        return if (
            event.isKeyDown(NativeKeyEvent.KEYCODE_DPAD_RIGHT) &&
            shownIds.isNotEmpty() &&
            enabled
        ) {
            focusList(shownIds, focusedId, focusRequestId, focusGeneration, searchFocus)
            true
        } else {
            // On an empty list, a disabled list or any other key, the event stays unconsumed for
            // other handlers.
            false
        }
    }
}
