package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private val RowPadding = ForgeSpacing.md  // shared padding for header & rows

/**
 * The header spacer uses GlyphSlot plus GlyphGap twice, so changing either of these shifts where
 * the catalog label starts.
 */
private val PositionWidth = 36.dp
private val GlyphSlot = 24.dp
private val GlyphGap = ForgeSpacing.sm

// ═══════════════════════════════════════════════════════════════════════════
// Eyebrow row — column labels + hairline
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun TableHeader(catalogLabel: String, strings: ManagerStrings) {
    val labelStyle = ForgeCinematicType.tag.copy(
        color = ForgeCinematicColors.text3, fontSize = 10.sp
    )
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = RowPadding)
                .padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // "#" is end-aligned within the position column.
            Text("#", style = labelStyle, textAlign = TextAlign.End,
                 modifier = Modifier.width(PositionWidth))
            // Spacer covers the glyph slot and the gaps on both sides of it.
            Spacer(Modifier.width(GlyphSlot + GlyphGap + GlyphGap))
            // Catalog label over the names column.
            Text(catalogLabel.uppercase(), style = labelStyle, modifier = Modifier.weight(1f), maxLines = 1)
            // Status column label.
            Text(strings.statusHeader.uppercase(), style = labelStyle, maxLines = 1)
        }
        // The hairline sits outside the padded Row, so it runs the full width while the labels
        // stay inset by RowPadding.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ForgeCinematicColors.line)
        )
    }
}

// ═══════════════════════════════════════════════════════════════════════════
// Section header — title, count and hairline
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun SectionHeader(title: String, count: Int) {
    // Top padding comes after the fixed height, so it eats into the 32.dp: content is centred in
    // the remaining 22.dp and sits toward the bottom, near the hairline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .padding(start = RowPadding, end = RowPadding, top = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Title in eyebrow style
        Text(
            text = title.uppercase(),
            style = ForgeCinematicType.eyebrow.copy(fontSize = 10.sp),
            maxLines = 1
        )
        Spacer(Modifier.width(8.dp))
        // Count in caption style
        Text(
            text = count.toString(),
            style = ForgeCinematicType.caption.copy(fontSize = 11.sp),
            maxLines = 1
        )
        // The weighted hairline is measured after the title, count and spacers, so it only takes
        // the width left over and shrinks as the title gets longer.
        Spacer(Modifier.width(10.dp))
        // Hairline extends to the right edge
        Box(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(ForgeCinematicColors.line)
        )
    }
}
