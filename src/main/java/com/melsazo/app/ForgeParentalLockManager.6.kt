package com.melsazo.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Accessors for the lock row's focus state.
private fun readLockRowFocus(state: MutableState<Boolean>): Boolean = state.value
private fun writeLockRowFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Tracks the lock row's focus and fires the callback whenever it gains focus.
private fun onLockRowFocusChanged(set: () -> Unit, isFocused: MutableState<Boolean>, focusState: FocusState) {
    val focused = focusState.isFocused
    // The state is written before the callback runs, so the callback sees the new focus. Losing
    // focus only clears the state and never fires the callback.
    writeLockRowFocus(isFocused, focused)
    if (focused) set()
}

/**
 * The text is always shown uppercase, with its border drawn at 45% of the text color's alpha.
 */
@Composable
private fun LockTag(text: String, color: Color) {
    Text(
        text.uppercase(),
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        maxLines = 1,
        style = ForgeCinematicType.tag.copy(color = color, fontSize = 10.sp)
    )
}

// Hint bar for the lock screen: optional feedback on the left, bordered key hints on the right.
@Composable
private fun LockHintBar(
    feedback: String?,
    strings: LockStrings,
    showSave: Boolean
) {
    // A fixed 28dp height keeps the bar the same size whether or not feedback is shown.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (feedback != null) {
            ForgeGlyphCheck(tint = ForgeCinematicColors.success, size = 14.dp)
            Spacer(Modifier.width(8.dp))
            // The weight plus the single-line ellipsis make long feedback shrink instead of
            // pushing the key hints off the bar.
            Text(
                feedback,
                modifier = Modifier.weight(1f),
                style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        } else {
            // With no feedback, this weighted spacer takes the free width so the key hints stay
            // pinned to the right edge.
            Spacer(Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // listOfNotNull drops the save hint when showSave is false, because takeIf yields
            // null. List order is the left-to-right order of the hints.
            listOfNotNull(
                "OK" to strings.hintToggle,
                "◀" to strings.hintFilters,
                ("▶" to strings.save).takeIf { showSave },
                strings.keyBack to strings.hintExit
            ).forEach { (key, label) ->
                val tint = ForgeCinematicColors.text2
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        key,
                        modifier = Modifier
                            .border(1.dp, tint.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        maxLines = 1,
                        style = ForgeCinematicType.tag.copy(color = tint, fontSize = 10.sp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(label, maxLines = 1, style = ForgeCinematicType.caption.copy(color = tint))
                }
            }
        }
    }
}
