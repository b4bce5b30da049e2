/*
 * Key callback for the filter-and-actions area that reports whether it consumed the event; left
 * and right presses move focus, and every other key passes on.
 */
package com.melsazo.app

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

private class FilterActionsKeyHandler(
    private val filterFocus: List<FocusRequester>,
    private val filter: MutableState<ForgeLockFilter>,
    private val actions: ForgeLockActions,
    private val saveFocus: FocusRequester,
    private val cancelFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * A right press counts as consumed only if focusActions returns true.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // Links springt in die Filter.
        return when {
            event.isKeyDown(NativeKeyEvent.KEYCODE_DPAD_LEFT) -> {
                focusFilters(filterFocus, filter)
                // A left press is consumed unconditionally, whatever focusFilters did.
                true
            }
            // Rechts springt zu den Aktionen.
            event.isKeyDown(NativeKeyEvent.KEYCODE_DPAD_RIGHT) ->
                focusActions(actions, saveFocus, cancelFocus)
            else -> false
        }
    }
}
