/*
 * Runs on each focus change of one category pill. Gaining focus stores that category's id in
 * focusedCategoryId, which the arrow handler uses as its anchor, and calls cancel on the shared
 * focus session. Losing focus does nothing.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryFocusSession

internal class GuideCategoryFocusHandler(
    private val category: GuideCategoryEntry,
    private val focusSession: GuideCategoryFocusSession,
    private val focusedCategoryId: MutableState<LiveCategoryId?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            focusedCategoryId.value = category.id
            focusSession.cancel()
        }
    }
}
