/*
 * Draws the day pill at a list index with its label and a remembered click action that passes that
 * day to select, and styles and focus-targets the pill when it equals the selected day.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/** Renders one day pill of the day picker; the selected day carries the focus requester. */
internal class EpgSearchDayPickerItem(
    private val items: List<EpgSearchDay>,
    private val label: (EpgSearchDay) -> String,
    private val selected: EpgSearchDay?,
    private val chosen: FocusRequester,
    private val select: (EpgSearchDay) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val day = items[index]
        // Only the pill equal to selected attaches chosen, so a null selection leaves no pill that
        // chosen can focus.
        ForgeGuidePill(
            text = label(day),
            onClick = remember(select, day) { EpgSearchDayPickAction(select, day) },
            modifier = Modifier
                .fillMaxWidth()
                .then(if (day == selected) Modifier.focusRequester(chosen) else Modifier),
            selected = day == selected,
        )
    }
}
