/*
 * Turns key-down events into navigation as a (KeyEvent) -> Boolean handler: Left calls
 * onNavigateToRail, Right focuses detailEntry, and all other keys go unhandled.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType

class ForgeCinematicDetailKeyListener(
    private val onNavigateToRail: () -> Unit,
    private val thisRow: RowScope,
    private val detailEntry: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type != KeyEventType.KeyDown) {
            false
        } else
            when (event.key) {
                Key.DirectionLeft -> {
                    onNavigateToRail()
                    true
                }

                // This is true only when requestFocus returns without throwing; a thrown error is
                // caught and the event goes unhandled.
                Key.DirectionRight -> runCatching { detailEntry.requestFocus() }.isSuccess
                else -> false
            }
}
