/*
 * Handles key events for the category row at index. UP on row 0 calls onFirstCategoryUp, RIGHT on
 * any row calls onRight, and DOWN on the last row is consumed. These cases return true, and all
 * others return false.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.KeyEvent

internal class CatalogIndexKeyHandler(
    private val index: Int,
    private val onFirstCategoryUp: () -> Unit,
    private val onRight: () -> Unit,
    private val categories: List<ForgeCatalogCategory>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return when {
            index == 0 && keyEvent.isInitialKey(AndroidKeyEvent.KEYCODE_DPAD_UP) -> {
                onFirstCategoryUp()
                true
            }

            // There is no index check here, so RIGHT triggers onRight from every row.
            keyEvent.isInitialKey(AndroidKeyEvent.KEYCODE_DPAD_RIGHT) -> {
                onRight()
                true
            }

            // Down on the last category is consumed so focus stays in the list
            index == categories.lastIndex && keyEvent.isInitialKey(AndroidKeyEvent.KEYCODE_DPAD_DOWN) -> true
            else -> false
        }
    }
}
