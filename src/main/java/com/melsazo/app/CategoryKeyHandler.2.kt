/*
 * Handles keys for one movie grid cell. When the cell sits in the grid's top row and an initial
 * DPAD up arrives, it asks MoviesVisibleFocus.category for a category target. It then hands that
 * target to requestCategoryFocus through the two category focus state holders. Every other key is
 * returned unhandled.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.MoviesVisibleFocus

private class CategoryKeyHandler(
    private val index: Int,
    private val columns: Int,
    private val screen: MoviesScreen.Loaded,
    private val visibleCategories: List<VodCategory>,
    private val focusedCategoryIdState: MutableState<VodCategoryId?>,
    private val categoryFocusTargetIdState: MutableState<VodCategoryId?>,
    private val pendingCategoryFocusIdState: MutableState<VodCategoryId?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        onKeyEvent(event = event)

    // DPAD up from the first grid row moves focus back to the category list.
    private fun onKeyEvent(event: KeyEvent): Boolean {
        // index < columns holds only for the top row: with columns = 5, indices 0–4 qualify and
        // index 5 does not.
        if (index < columns && event.isInitialDpad(android.view.KeyEvent.KEYCODE_DPAD_UP)) {
            MoviesVisibleFocus.category(
                focusedCategoryIdState.value,
                screen.selectedCategoryId,
                visibleCategories,
            )?.let { focusTarget ->
                requestCategoryFocus(
                    categoryFocusTargetIdState = categoryFocusTargetIdState,
                    pendingCategoryFocusIdState = pendingCategoryFocusIdState,
                    categoryId = focusTarget.id,
                )
            }
            // The up key is consumed even when category() returns null, so it is not passed on
            // when there is no category to move to.
            return true
        }
        return false
    }
}
