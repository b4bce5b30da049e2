/*
 * Handles a key event for one grid item at position index. When the item sits in the first row and
 * the key is DPAD_UP, it resolves a category to refocus and passes its id to requestCategory
 * together with the target and pending states, consuming the event. Any other key, or any item
 * below the first row, returns false.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.series.SeriesVisibleFocus

private class CategoryDpadHandler(
    private val index: Int,
    private val columns: Int,
    private val screen: SeriesScreen.Loaded,
    private val visibleCategories: List<SeriesCategory>,
    private val focusedCategoryId: MutableState<SeriesCategoryId?>,
    private val categoryTargetId: MutableState<SeriesCategoryId?>,
    private val pendingCategoryId: MutableState<SeriesCategoryId?>
) : Function1<KeyEvent, Boolean> {
    /**
     * With columns = 4, indices 0 to 3 pass the row check, while index 4 returns false.
     */
    override fun invoke(it: KeyEvent): Boolean {
        // Only DPAD_UP from the first grid row moves focus back to the category list.
        if (index >= columns) return false
        if (!it.isSeriesDpad(AndroidKeyEvent.KEYCODE_DPAD_UP)) return false
        // SeriesVisibleFocus.category chooses from the focused id, the screen's selected id and
        // the visible rows. A null result still returns true, so the key counts as handled.
        val visible = visibleCategories.let { rows ->
            SeriesVisibleFocus.category(focusedCategoryId.value, screen.selectedCategoryId, rows)
        } ?: return true
        requestCategory(categoryTargetId, pendingCategoryId, visible.id)
        return true
    }
}
