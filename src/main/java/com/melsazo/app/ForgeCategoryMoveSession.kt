/*
 * Holds one category's move in progress: its id, the preferences before and during the move, the
 * entries, and the recorded steps.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryMove
import com.melsazo.app.shared.preferences.category.CategoryPreferences

data class ForgeCategoryMoveSession(
    val categoryId: String,
    val origin: CategoryPreferences,
    val preview: CategoryPreferences,
    val management: List<CategoryEntry>,
    val steps: List<CategoryMove> = emptyList(),
) {
    /**
     * True once at least one step is recorded; a session built without steps starts unchanged.
     */
    val changed: Boolean
        get() = steps.isNotEmpty()
}
