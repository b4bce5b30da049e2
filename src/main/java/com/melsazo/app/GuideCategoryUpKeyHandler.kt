/*
 * Sends focus to the search requester on a key-down D-pad up press, but only when allCategories
 * has entries. Every other event returns false unhandled.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.epg.GuideCategoryEntry

internal class GuideCategoryUpKeyHandler(
    private val allCategories: List<GuideCategoryEntry>,
    private val searchRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = invoke(keyEvent.nativeKeyEvent)
    fun invoke(event: android.view.KeyEvent): Boolean {
        // Unlike GuideCategoryArrowKeyHandler, this check ignores repeatCount, so auto-repeated
        // presses also return true.
        if (allCategories.isNotEmpty() &&
            event.action == AndroidKeyEvent.ACTION_DOWN &&
            event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
        ) {
            searchRequester.requestFocus()
            return true
        }
        return false
    }
}
