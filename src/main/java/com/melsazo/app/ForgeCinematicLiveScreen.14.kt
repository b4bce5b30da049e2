/*
 * Converts D-pad centre and Enter key presses on a TV row into click and long-click callbacks.
 * Down and Up events go through reduceTvCenterPress, and the returned state replaces the
 * remembered pressState before its action runs.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import android.view.KeyEvent as AndroidKeyEvent

@Composable
private fun Modifier.forgeTvRowPressable(
    onClick: () -> Unit,
    onLongClick: (TvContextMenuInputState) -> Unit,
    longClickLabel: String = "Context menu"
): Modifier {
    var pressState by remember { mutableStateOf(TvCenterPressState()) }
    // Held through rememberUpdatedState so the key handler and dispatch call the latest lambdas
    // after recomposition without resetting pressState.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)

    // Feeds a centre-press event through the reducer and runs the resulting action.
    fun dispatch(event: TvCenterPressEvent, armed: Boolean) {
        val result = reduceTvCenterPress(pressState, event)
        pressState = result.state
        when (result.action) {
            TvCenterPressAction.Click -> currentOnClick()
            // Key presses always pass armed as false, so a long click from a key reports
            // AwaitingOriginRelease.
            TvCenterPressAction.LongClick -> currentOnLongClick(
                if (armed) TvContextMenuInputState.Armed else TvContextMenuInputState.AwaitingOriginRelease
            )
            TvCenterPressAction.LongClickReleased, TvCenterPressAction.None -> Unit
        }
    }

    return this
        .onKeyEvent { event ->
            val generation = pressState.generation
            val keyCode = event.nativeKeyEvent.keyCode
            val isCenterKey = keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER || keyCode == AndroidKeyEvent.KEYCODE_ENTER
            when {
                // Down is sent only when isDpad and isInitial both hold, while Up is accepted from
                // any centre or Enter ACTION_UP. Returning true consumes the key, and other keys
                // return false so they propagate.
                isCenterKey && event.isDpad(keyCode) && event.isInitial() -> {
                    dispatch(
                        event = TvCenterPressEvent.Down(generation),
                        armed = false
                    )
                    true
                }
                isCenterKey && event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_UP -> {
                    dispatch(
                        event = TvCenterPressEvent.Up(generation),
                        armed = false
                    )
                    true
                }
                else -> false
            }
        }
        .semantics {
            // The accessibility long click reports Armed directly, with no reducer step and no
            // change to pressState.
            this.onLongClick(longClickLabel) {
                currentOnLongClick(TvContextMenuInputState.Armed)
                true
            }
        }
}

