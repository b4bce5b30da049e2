/*
 * Compose building blocks for a TV connections screen: a small tinted badge that marks a
 * connection type with a three-letter label, a muted section heading, and a focusable toggle row
 * that shows an option's On/Off state. Each toggle row keeps its own focus flag, which drives its
 * border and halo. The caller owns the enabled value and changes it through onToggle.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionType

@Composable
private fun ForgeConnectionTypeIcon(type: ConnectionType, tint: Color, modifier: Modifier = Modifier) {
    val markerW = 44.dp
    val markerH = 28.dp
    // Because this when has no else branch, it must cover every ConnectionType value, so a new
    // type will not compile until it gets a label here.
    val label = when (type) {
        ConnectionType.STALKER -> "HUB"
        ConnectionType.XTREAM -> "API"
        ConnectionType.M3U -> "M3U"
    }
    // The border and fill reuse the tint at 0.35 and 0.18 alpha so the full-tint label stands out;
    // clipping to the same 6 dp shape keeps the fill inside the rounded corners.
    Box(
        modifier = modifier
            .size(width = markerW, height = markerH)
            .clip(RoundedCornerShape(6.dp))
            .border(1.dp, tint.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
            .background(tint.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        // At 8 sp bold, a three-letter label fits inside the 44×28 dp marker.
        Text(label, color = tint, fontSize = 8.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ConnectionTvSectionLabel(title: String) {
    Text(
        text = title,
        color = ForgeTvColors.textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TvCommonOptionRow(
    name: String,
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    // The state is keyed on name, so if the row is reused for a different option, focus resets to
    // false.
    var focused by remember(name) { mutableStateOf(false) }
    // onFocusChanged comes before clickable so it sees the focus of the focusable node that
    // clickable adds. Padding comes last so it sits inside the border and background.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ForgeTvShapes.small))
            .background(ForgeTvColors.surfaceElevated)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) ForgeTvColors.accent else ForgeTvColors.border,
                shape = RoundedCornerShape(ForgeTvShapes.small),
            )
            .onFocusChanged { focused = it.isFocused }
            .tvFocusHalo(focused = focused)
            .clickable(onClickLabel = if (enabled) "Disable $name" else "Enable $name", role = Role.Switch) { onToggle() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight 1 pushes the On/Off text to the row's end; on narrow widths FlowRow can wrap it
        // below.
        Text(name, color = ForgeTvColors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(if (enabled) "On" else "Off", color = if (enabled) ForgeTvColors.accent else ForgeTvColors.textSecondary, fontSize = 13.sp)
    }
}
