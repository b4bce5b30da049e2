/*
 * Handles a category pick from the guide's category selector. The selector is closed first, then a
 * shared chooser compares the pick with the active category and the ids of the displayed
 * categories. When the outcome is Unchanged, focus is queued back to the header category control.
 * On a change, a flag is set so the guide goes back to its first row once the new load is
 * accepted, and then the category is selected.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategorySelection
import com.melsazo.app.shared.epg.GuideCategorySelector
import com.melsazo.app.shared.epg.GuideFocusIntent
import com.melsazo.app.shared.epg.GuideFocusNode

private class CategorySelectionHandler(
    private val activeGuideCategoryId: LiveCategoryId?,
    private val displayCategories: List<GuideCategoryEntry>,
    private val selectCategory: (LiveCategoryId) -> Unit,
    private val categorySelectorOpen: MutableState<Boolean>,
    private val openSearch: () -> Unit,
    private val refreshVisible: Boolean,
    private val focused: MutableState<GuideFocusNode>,
    private val pending: MutableState<GuideFocusIntent?>,
    private val resetToFirstRowAfterAcceptedLoad: MutableState<Boolean>,
) : (LiveCategoryId) -> Unit {
    override fun invoke(categoryId: LiveCategoryId) {
        val selectedCategoryId = categoryId.id
        // Closed before the decision, so the selector is dismissed in both outcomes.
        categorySelectorOpen.value = false
        // When no category is active yet, the pick itself is passed as the current category, so it
        // is compared with itself.
        when (
            GuideCategorySelector.choose(
                activeGuideCategoryId ?: categoryId,
                categoryId,
                displayCategories.map { it.id },
            )
        ) {
            GuideCategorySelection.Unchanged -> {
                // Only the header category intent is queued here; the selected category is left as
                // it was.
                queue(
                    openSearch,
                    refreshVisible,
                    focused,
                    pending,
                    GuideFocusIntent.HeaderCategory,
                )
            }
            is GuideCategorySelection.Change -> {
                // Set before selectCategory runs, so the flag is already in place when the new
                // selection starts loading.
                resetToFirstRowAfterAcceptedLoad.value = true
                // The id is rebuilt from the picked id, not taken from the Change result.
                selectCategory(LiveCategoryId(selectedCategoryId))
            }
        }
    }
}
