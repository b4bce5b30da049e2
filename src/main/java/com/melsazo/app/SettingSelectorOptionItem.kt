/*
 * Renders one option row of a setting selector, showing the option's label and marking the row at
 * selectedIndex as selected, with selectedOptionMark as its description.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class SettingSelectorOptionItem(
    private val items: List<Any?>,
    private val selectedIndex: Int,
    private val label: @Composable (Any?) -> String,
    private val requesters: List<FocusRequester>,
    private val onSelect: (Any?) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        val selected = index == selectedIndex
        val optionLabel = label(option)
        SettingRow(
            title = optionLabel,
            onClick = remember(onSelect, option) { SettingSelectorOptionAction(onSelect, option) },
            modifier = Modifier.focusRequester(requesters[index]),
            description = if (selected) {
                selectedOptionMark
            } else null,
            selected = selected,
        )
    }
}
