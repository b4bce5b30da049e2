/*
 * Turns D-pad up and down presses in the guide's category list into a move to the adjacent
 * category. The new row is first scrolled into view by revealCategory, and then
 * requestCategoryFocus is called with the open generation and focus request counter. Both calls
 * run in order inside a coroutine launched on the given scope.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryFocusNavigator
import com.melsazo.app.shared.epg.GuideCategoryFocusSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Moves focus between guide categories on D-pad up/down and swallows left/right
 * so focus cannot leave the category list sideways.
 */
internal class GuideCategoryKeyHandler(
    private val focusSession: GuideCategoryFocusSession,
    private val activeCategoryId: String?,
    private val displayCategories: List<GuideCategoryEntry>,
    private val scope: CoroutineScope,
    private val focusedCategoryId: MutableState<LiveCategoryId?>,
    private val listState: LazyListState,
    private val openGeneration: Int,
    private val focusRequestVersion: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Only the first down event is handled. Key-up and auto-repeat events return false and
        // pass on, so holding a key does not move focus repeatedly here.
        if (native.action != android.view.KeyEvent.ACTION_DOWN || native.repeatCount != 0) return false
        return when (native.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP,
            android.view.KeyEvent.KEYCODE_DPAD_DOWN,
            -> {
                // Start from the pending request, then the focused row, then the active category, then the first row.
                val pending = focusSession.pending?.categoryId
                // The final fallback calls first(), so displayCategories must not be empty;
                // first() throws on an empty list.
                val current = pending
                    ?: focusedCategoryId.value
                    ?: activeCategoryId?.let(::LiveCategoryId)?.takeIf { activeId ->
                        displayCategories.any { entry -> entry.id == activeId }
                    }
                    ?: displayCategories.first().id
                // Up steps one row back and down steps one row forward.
                val delta = if (native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                val nextId = GuideCategoryFocusNavigator.adjacent(current, displayCategories, delta)
                // When the navigator returns the same id, nothing is launched, yet the press is
                // still consumed below.
                if (nextId != current) {
                    scope.launch {
                        // indexOfFirst yields -1 if nextId is not in the list, and that value goes
                        // straight to revealCategory.
                        val center = displayCategories.indexOfFirst { entry -> entry.id == nextId }
                        revealCategory(listState, center)
                        // Focus is requested only after revealCategory returns, so the row has
                        // been scrolled in first.
                        requestCategoryFocus(focusSession, openGeneration, focusRequestVersion, nextId)
                    }
                }
                // Returning true marks the event handled whether or not focus moved.
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_LEFT,
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
            -> true
            else -> false
        }
    }
}
