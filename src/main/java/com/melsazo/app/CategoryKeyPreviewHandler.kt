/*
 * Intercepts key events on a movie grid cell so that pressing up from the top row sends focus back
 * to the category list.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.MoviesVisibleFocus

internal class CategoryKeyPreviewHandler(
    private val index: Int,
    private val columns: Int,
    private val screen: MoviesScreen.Loaded,
    private val visibleCategories: List<VodCategory>,
    private val focusedCategoryId: MutableState<VodCategoryId?>,
    private val categoryFocusTargetId: MutableState<VodCategoryId?>,
    private val pendingCategoryFocusId: MutableState<VodCategoryId?>,
) : (KeyEvent) -> Boolean {
    /**
     * Cells 0 to columns - 1 form the first row: with columns = 4, index 3 pressing up is handled
     * here, while index 4 returns false and keeps the grid's own up movement.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // Pressing up on the first grid row moves focus back to the category list.
        if (index < columns && event.isInitialDpad(android.view.KeyEvent.KEYCODE_DPAD_UP)) {
            // The target comes from the last focused category, the selected category and the
            // visible list; when the call yields null, no focus request is made.
            MoviesVisibleFocus.category(
                focusedCategoryId.value,
                screen.selectedCategoryId,
                visibleCategories,
            )?.let { target ->
                requestCategoryFocus(categoryFocusTargetId, pendingCategoryFocusId, target.id)
            }
            // The up press is consumed even when no target is found, so the grid never handles up
            // from its first row itself.
            return true
        }
        return false
    }
}
