/*
 * Key handler that moves focus on Left key-down to sectionFocus[selectedIndex] and reports every
 * other event as unhandled.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType

class ForgeSectionFocusKeyListener(
    private val thisRow: RowScope,
    private val sectionFocus: List<FocusRequester>,
    private val selectedIndex: Int
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type != KeyEventType.KeyDown) {
            false
        } else
            when (event.key) {
                // An index outside sectionFocus throws inside runCatching, and so does a failing
                // requestFocus; either way the result is false.
                Key.DirectionLeft -> runCatching { sectionFocus[selectedIndex].requestFocus() }.isSuccess
                else -> false
            }
}
