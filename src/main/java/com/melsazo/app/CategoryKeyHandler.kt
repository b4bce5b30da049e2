/*
 * Handles key events for the category list and consumes only the first press of D-pad left. That
 * press sends focus to a category or, when none is found, to the category search field. The
 * category comes from SeriesVisibleFocus, which is given the focused id, the loaded screen's
 * selected id and the visible list. The request is written into the shared target and pending
 * states rather than moving focus directly.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.series.SeriesVisibleFocus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CategoryKeyHandler(
    private val screen: SeriesScreen,
    private val visibleCategories: List<SeriesCategory>,
    private val scope: CoroutineScope,
    private val focusedCategoryId: MutableState<SeriesCategoryId?>,
    private val categoryTargetId: androidx.compose.runtime.MutableState<SeriesCategoryId?>,
    private val pendingCategoryId: androidx.compose.runtime.MutableState<SeriesCategoryId?>,
    private val categorySearchFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only ACTION_DOWN with repeatCount 0 matches, so holding the key acts once, and the
        // key-up falls through unconsumed.
        if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT &&
            event.nativeKeyEvent.repeatCount == 0
        ) {
            // Assumes the screen is Loaded whenever this key arrives; any other screen state makes
            // the cast throw.
            val loadedScreen = screen as SeriesScreen.Loaded
            val focusedId = focusedCategoryId.value
            val activeCategory = SeriesVisibleFocus.category(
                focusedId,
                loadedScreen.selectedCategoryId,
                visibleCategories,
            )
            if (activeCategory != null) {
                seriesBrowserRequestCategory(
                    categoryTargetId,
                    pendingCategoryId,
                    activeCategory.id,
                )
            } else {
                // No category to move to: fall back to the category search field.
                scope.launch { categorySearchFocus.requestFocusAfterComposition() }
            }
            // Both branches return true, so this left press never reaches other handlers.
            return true
        }
        return false
    }
}
