/*
 * Handles key events for the grid cell at index, using columns to find its row and column. DPAD_UP
 * on a first-row cell calls onUpFromFirstRow, and DPAD_LEFT on a first-column cell calls
 * onLeftFromFirstColumn. Both of these return true, and every other event returns false, leaving
 * it unhandled.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.KeyEvent

private class CatalogGridAreaKeyHandler(
    private val index: Int,
    private val columns: Int,
    private val onUpFromFirstRow: () -> Unit,
    private val onLeftFromFirstColumn: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return when {
            forgeCatalogIsFirstRow(index, columns) && keyEvent.isInitialKey(AndroidKeyEvent.KEYCODE_DPAD_UP) -> {
                onUpFromFirstRow()
                true
            }

            forgeCatalogIsFirstColumn(index, columns) && keyEvent.isInitialKey(AndroidKeyEvent.KEYCODE_DPAD_LEFT) -> {
                onLeftFromFirstColumn()
                true
            }

            else -> false
        }
    }
}
