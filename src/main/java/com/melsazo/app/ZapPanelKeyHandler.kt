/*
 * Decides for each remote key event on the zap panel whether to consume it: true stops the event,
 * false passes it on. Digit, erase and confirm keys edit or submit the shared number entry, while
 * channel-step and last-channel keys submit commands through act's current value. Back and confirm
 * fire on key release, and the other actions fire on key press.
 */
package com.melsazo.app

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ZapPanelKeyHandler(
    private val visible: Boolean,
    private val rows: List<LiveChannelRow>,
    private val picker: MutableState<Boolean>,
    private val entry: MutableState<ZapNumberEntry>,
    private val categoryChipFocus: FocusRequester,
    private val act: State<(ZapExplorerAction) -> Unit>,
    private val focusedId: MutableState<LiveChannelId?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // When the panel is hidden, nothing is consumed and every key passes on.
        if (!visible) return false
        val isDown = event.action == NativeKeyEvent.ACTION_DOWN
        val key = event.keyCode
        val digit = zapRemoteDigit(key)
        return when {
            key == NativeKeyEvent.KEYCODE_ESCAPE -> {
                if (!isDown) onBack(picker, entry, categoryChipFocus, act)
                true
            }
            // While the picker is open, every key except escape is left to it.
            picker.value -> false
            digit != null -> {
                // Only the first press counts, so holding a digit types it just once.
                if (isDown && event.repeatCount == 0) entry.value = entry.value.type(digit)
                true
            }
            entry.value.isActive && (key == NativeKeyEvent.KEYCODE_DPAD_CENTER ||
                key == NativeKeyEvent.KEYCODE_ENTER || key == NativeKeyEvent.KEYCODE_NUMPAD_ENTER) -> {
                // Acts on release; a null command submits nothing, but the entry is reset either
                // way.
                if (!isDown) {
                    entry.value.command()?.let { act.value(ZapExplorerAction.Submit(it)) }
                    entry.value = ZapNumberEntry()
                }
                true
            }
            entry.value.isActive && key == NativeKeyEvent.KEYCODE_DEL -> {
                if (isDown) entry.value = entry.value.erase()
                true
            }
            key == NativeKeyEvent.KEYCODE_CHANNEL_UP || key == NativeKeyEvent.KEYCODE_CHANNEL_DOWN -> {
                // Passes true for channel up and false for down; repeats are ignored, so one press
                // gives one step.
                if (isDown && event.repeatCount == 0) act.value(ZapExplorerAction.Submit(zapStepCommand(key == NativeKeyEvent.KEYCODE_CHANNEL_UP)))
                true
            }
            key == NativeKeyEvent.KEYCODE_LAST_CHANNEL -> {
                if (isDown && event.repeatCount == 0) {
                    act.value(ZapExplorerAction.Submit(ZapCommand.Last))
                }
                true
            }
            // Keeps horizontal focus moves and moving past the last row inside the panel.
            key == NativeKeyEvent.KEYCODE_DPAD_RIGHT && focusedId.value != null -> true
            key == NativeKeyEvent.KEYCODE_DPAD_LEFT && focusedId.value != null -> true
            // Down is swallowed only on the last row: with rows A, B, C, focus on C returns true,
            // and focus on B returns false.
            key == NativeKeyEvent.KEYCODE_DPAD_DOWN && focusedId.value != null &&
                focusedId.value == rows.lastOrNull()?.id -> true
            else -> false
        }
    }
}
