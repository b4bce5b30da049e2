package com.melsazo.app

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.presentation.connection.ConnectionForm
import com.melsazo.app.shared.presentation.connection.ConnectionRow

// Small icon drawings, a center-key check, a delayed focus request, and state setters
// used by the connection list, card and form.

@Composable
private fun ForgeAddIcon() {
    Canvas(Modifier.size(16.dp)) {
        val color = ForgeTvColors.textPrimary
        val stroke = 1.8.dp.toPx()
        // Each bar spans 18% to 82% of the side. On the 16dp canvas that is about 10.2dp,
        // centered.
        drawLine(color, Offset(size.width / 2f, size.height * 0.18f), Offset(size.width / 2f, size.height * 0.82f), stroke)
        drawLine(color, Offset(size.width * 0.18f, size.height / 2f), Offset(size.width * 0.82f, size.height / 2f), stroke)
    }
}

@Composable
private fun ForgeMoreIcon(tint: Color) {
    Canvas(Modifier.size(18.dp)) {
        repeat(3) { index ->
            val x = size.width / 2f
            // Draws dots at 25%, 50% and 75% of the height, one above another.
            val y = size.height * (0.25f + index * 0.25f)
            drawCircle(color = tint, radius = 1.5.dp.toPx(), center = Offset(x, y))
        }
    }
}

/**
 * Treats D-pad center, Enter and numpad Enter alike. Only the key code is checked, not the action,
 * so both key-down and key-up events match.
 */
private fun KeyEvent.isConnectionCenterKey(): Boolean {
    return nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_CENTER ||
        nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_ENTER ||
        nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_NUMPAD_ENTER
}

// Waits for the next frame before requesting focus.
private suspend fun FocusRequester.requestFocusAfterFrame() {
    // Suspends until the next frame so the node that holds this requester is composed and
    // attached. Requesting focus before then can throw or do nothing.
    withFrameNanos { }
    requestFocus()
}

private fun setConnectionRow(state: MutableState<ConnectionRow?>, row: ConnectionRow?) {
    state.value = row
}

private fun setTvMenuInputState(state: MutableState<TvContextMenuInputState>, input: TvContextMenuInputState) {
    state.value = input
}

private fun setSelectedIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setCardPressState(state: MutableState<TvCenterPressState>, pressState: TvCenterPressState) {
    state.value = pressState
}

private fun setForm(state: MutableState<ConnectionForm?>, form: ConnectionForm?) {
    state.value = form
}
