/*
 * Records which guide category row holds focus: when the row gains focus, its id is stored in the
 * shared focused-category state and any pending request in the focus session is cancelled.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryFocusSession

internal class GuideCategoryFocusListener(
    private val category: GuideCategoryEntry,
    private val focusSession: GuideCategoryFocusSession,
    private val focusedCategoryId: MutableState<LiveCategoryId?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Losing focus leaves the stored id unchanged; only gaining focus writes it.
        if (focusState.isFocused) {
            focusedCategoryId.value = category.id
            focusSession.cancel()
        }
    }
}
