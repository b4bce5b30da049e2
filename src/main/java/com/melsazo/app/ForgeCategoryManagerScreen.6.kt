package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.Locale

private fun categoryRowIsFocused(isFocused: MutableState<Boolean>): Boolean = isFocused.value

private fun categoryRowSetFocused(isFocused: MutableState<Boolean>, value: Boolean) {
    isFocused.value = value
}

// Tracks the row's focus and notifies the caller when the row gains focus.
private fun categoryRowOnFocusChanged(
    onFocused: () -> Unit,
    isFocused: MutableState<Boolean>,
    state: FocusState,
) {
    // The state is written on every change, including focus loss, so it clears when focus leaves;
    // the callback fires only on gain.
    categoryRowSetFocused(isFocused, state.isFocused)
    if (state.isFocused) onFocused()
}

@Composable
private fun StatusTag(text: String, color: Color) {
    val shape = RoundedCornerShape(4.dp)
    Text(
        text = text.uppercase(Locale.ROOT),
        style = ForgeCinematicType.tag.copy(color = color, fontSize = 10.sp),
        maxLines = 1,
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.45f), shape)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
private fun MoveBanner(session: ForgeCategoryMoveSession, list: List<ForgeCategoryRow>, strings: ManagerStrings) {
    // If the moved category is no longer in the list, nothing is drawn, so the banner disappears
    // rather than showing a stale name.
    val row = list.firstOrNull { it.id == session.categoryId } ?: return
    // Number of rows in the same section as the row being moved.
    val peers = list.count { it.section == row.section }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(ForgeCinematicColors.accentSoft)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ForgeGlyphChevron(true, ForgeCinematicColors.accent)
        ForgeGlyphChevron(false, ForgeCinematicColors.accent)
        Spacer(Modifier.width(10.dp))
        Text(
            text = strings.moving(row.name),
            style = ForgeCinematicType.titleM.copy(color = ForgeCinematicColors.accent, fontSize = 15.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = strings.movePosition(row.position, peers),
            style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
            maxLines = 1,
        )
    }
}
