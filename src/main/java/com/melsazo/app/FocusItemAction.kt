/*
 * Marks the given row as the focused item and records that an item holds focus.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

private class FocusItemAction(
    private val row: ForgeCollectionItemRow,
    private val focusedKey: MutableState<String?>,
    private val itemHasFocus: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        focusedKey.value = row.key
        itemHasFocus.value = true
    }
}
