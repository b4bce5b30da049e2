/*
 * Handles D-pad presses for the guide's category list. Up and down move focus one category at a
 * time by picking an anchor category, asking GuideCategoryFocusNavigator for its neighbour, and
 * calling requestCategoryFocus with the session, openGeneration and focusRequestVersion. When the
 * navigator returns the anchor itself, focus leaves the list for the search or close control. Left
 * and right are consumed.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryFocusNavigator
import com.melsazo.app.shared.epg.GuideCategoryFocusSession

internal class GuideCategoryArrowKeyHandler(
    private val focusSession: GuideCategoryFocusSession,
    private val activeCategoryId: LiveCategoryId?,
    private val displayCategories: List<GuideCategoryEntry>,
    private val searchRequester: FocusRequester,
    private val closeRequester: FocusRequester,
    private val focusedCategoryId: MutableState<LiveCategoryId?>,
    private val openGeneration: Int,
    private val focusRequestVersion: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = invoke(keyEvent.nativeKeyEvent)
    fun invoke(event: android.view.KeyEvent): Boolean {
        // Key-up events and auto-repeats return false, so holding a D-pad key moves at most one
        // step per press.
        if (event.action != AndroidKeyEvent.ACTION_DOWN || event.repeatCount != 0) {
            return false
        }
        when (event.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_UP,
            AndroidKeyEvent.KEYCODE_DPAD_DOWN,
            -> {
                // Start from the pending request, then the focused item, then the active category, then the first one.
                val anchor =
                    focusSession.pending?.categoryId
                        ?: focusedCategoryId.value
                            ?: activeCategoryId
                                ?.takeIf { active -> displayCategories.any { category -> category.id == active } }
                        ?: displayCategories.first().id
                val next = GuideCategoryFocusNavigator.adjacent(
                    anchor,
                    displayCategories,
                    if (event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP) -1 else 1,
                )
                // A different id means there is somewhere to move inside the list. The press is
                // consumed in both branches.
                if (next != anchor) {
                    requestCategoryFocus(focusSession, openGeneration, focusRequestVersion, next)
                    return true
                }
                // At the edge, up hands focus to the search requester and down hands it to the
                // close requester.
                if (event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP) {
                    searchRequester.requestFocus()
                } else {
                    closeRequester.requestFocus()
                }
                return true
            }
            // Consumed with no action, so sideways presses never move focus out of the list.
            AndroidKeyEvent.KEYCODE_DPAD_LEFT,
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
            -> return true
        }
        // Any other key is left for other handlers.
        return false
    }
}
