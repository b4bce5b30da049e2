package com.melsazo.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Ink for tags shown on a focused row
private val TextOnFocus2 = Color(0xFF3A4654)

@Composable
private fun ZapQualityTag(text: String, onFocus: Boolean) {
    // One tint drives both the text and its 45%-alpha border, so the outline follows focus too.
    val tint = if (onFocus) TextOnFocus2 else ForgeCinematicColors.Text3
    Text(
        text = text,
        style = ForgeCinematicType.Tag.copy(color = tint, fontSize = 9.sp, lineHeight = 11.sp),
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .border(1.dp, tint.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

@Composable
private fun ZapPreviousTag(onFocus: Boolean) {
    // Unfocused, this uses Text2 rather than the quality tags' Text3, with a 50%-alpha border.
    val tint = if (onFocus) TextOnFocus2 else ForgeCinematicColors.Text2
    // uppercase() is locale-invariant, so translated strings need no stored capitals; the ↺ glyph
    // sits outside the resource.
    Text(
        text = "↺ ${stringResource(R.string.zap_previous_tag).uppercase()}",
        style = ForgeCinematicType.Tag.copy(color = tint, fontSize = 9.sp, lineHeight = 11.sp),
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .border(1.dp, tint.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}
