/*
 * Opens the context menu for a row, keeping the input state it was opened with, but does nothing
 * while a reorder session is active.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

private class ItemMenuAction(
    private val row: ForgeCollectionItemRow,
    private val moveSession: MutableState<ForgeReorderSession<String>?>,
    private val itemMenu: MutableState<ItemMenu?>
) : (TvContextMenuInputState) -> Unit {
    override fun invoke(input: TvContextMenuInputState) {
        if (moveSession.value == null) itemMenu.value = ItemMenu(row.key, input)
    }
}
