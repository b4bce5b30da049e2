/*
 * Provides helpers for a TV connection card. Small accessors read and write focus and press flags
 * kept in MutableState. A dispatcher runs center-button events through reduceTvCenterPress and
 * turns the result into a click or a context-menu request. A focus handler records focus and
 * clears the pending press, and an accessibility long-click hook opens the same context menu. Key
 * and focus events reach the dispatcher or focus handler, which update the shared press state
 * before calling the card's callbacks.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * These accessor pairs read or assign the given state's value directly, so Compose readers of that
 * state recompose after each write.
 */
private fun forgeConnectionCardFocusFlag(state: MutableState<Boolean>): Boolean = state.value

private fun forgeConnectionCardSetFocusFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun forgeConnectionCardPressFlag(state: MutableState<Boolean>): Boolean = state.value

private fun forgeConnectionCardSetPressFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun forgeConnectionCardPressState(
    state: MutableState<TvCenterPressState>,
): TvCenterPressState = state.value

private fun forgeConnectionCardDispatch(
    enabled: Boolean,
    onClick: () -> Unit,
    onContextMenu: (TvContextMenuInputState) -> Unit,
    state: MutableState<TvCenterPressState>,
    event: TvCenterPressEvent,
) {
    // The reducer's new state is written back before the action is handled, so the next event is
    // reduced from it; this happens even when the card is disabled.
    val r = reduceTvCenterPress(forgeConnectionCardPressState(state), event)
    forgeConnectionCardSetPressState(state, r.state)
    when (r.action) {
        // Only Click and LongClick reach a callback, and only while enabled.
        TvCenterPressAction.Click -> if (enabled) onClick()
        // A key long press opens the menu as AwaitingOriginRelease, while the semantics long-click
        // below uses Armed.
        TvCenterPressAction.LongClick -> if (enabled) onContextMenu(TvContextMenuInputState.AwaitingOriginRelease)
        TvCenterPressAction.LongClickReleased -> Unit
        TvCenterPressAction.None -> Unit
    }
}

private fun forgeConnectionCardFocusChanged(
    onFocused: () -> Unit,
    focused: MutableState<Boolean>,
    pressState: MutableState<TvCenterPressState>,
    it: FocusState,
) {
    // The flag follows isFocused, meaning the card itself, while the reset below uses hasFocus,
    // which stays true while a child holds focus.
    forgeConnectionCardSetFocusFlag(focused, it.isFocused)
    if (it.isFocused) onFocused()
    // Losing focus from the card and its children resets any pending center press.
    if (!it.hasFocus) {
        forgeConnectionCardSetPressState(pressState, TvCenterPressState())
    }
}

private fun SemanticsPropertyReceiver.forgeConnectionCardLongClickSemantics(
    text: String,
    enabled: Boolean,
    onContextMenu: (TvContextMenuInputState) -> Unit,
) {
    // Reports true, meaning the action was handled, only when enabled; a disabled card returns
    // false without calling onContextMenu.
    onLongClick(label = text) {
        if (enabled) {
            onContextMenu(TvContextMenuInputState.Armed)
            true
        } else {
            false
        }
    }
}

@Composable
private fun ConnectionBadge(
    text: String,
    color: Color,
) {
    // Text keeps the full color over the same color at 12% alpha, clipped with CircleShape, so the
    // padded label renders as a pill.
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = color,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
    )
}
