package com.melsazo.app

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Remote-control scrolling for the diagnostics column: D-pad Down scrolls by [stepPx],
 * D-pad Up scrolls back and is left unconsumed once the column is at the top.
 */
internal class DiagnosticsKeyHandler(
    private val scroll: ScrollState,
    private val stepPx: Float
) : (KeyEvent) -> Boolean {
    /**
     * Down is consumed on both key-down and key-up so neither half of the press reaches another
     * handler, but only key-down scrolls.
     */
    override fun invoke(event: KeyEvent): Boolean = when (event.key) {
        Key.DirectionDown -> {
            if (event.type == KeyEventType.KeyDown) {
                scroll.dispatchRawDelta(stepPx)
            }
            true
        }
        Key.DirectionUp -> {
            // At the top, Up is left unconsumed for both key-down and key-up, so focus can move to
            // whatever sits above the column.
            if (scroll.value == 0) {
                false
            } else {
                if (event.type == KeyEventType.KeyDown) {
                    scroll.dispatchRawDelta(-stepPx)
                }
                true
            }
        }
        else -> false
    }
}
