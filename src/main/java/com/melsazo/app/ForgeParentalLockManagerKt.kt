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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Dividing by 1f only turns the value into a Float, so the px number is reused unchanged as dp: a
 * px of 24 becomes 24.dp.
 */
private val RowPadding: Dp = (S.margin.px / 1f).dp
private val GlyphSlot: Dp = (S.focusGlyph.px / 1f).dp
private val GlyphGap: Dp = (S.gapRowGlyph.px / 1f).dp

@Composable
private fun LockTableHeader(catalogLabel: String, strings: LockStrings) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = RowPadding)
                .padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Indents the catalog label by the glyph slot plus its gap, so it lines up with text
            // placed after a glyph of that width.
            Spacer(modifier = Modifier.width(GlyphSlot + GlyphGap))
            // The weight takes all leftover width, which pushes the status header to the right
            // edge.
            Text(
                text = catalogLabel.uppercase(),
                style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, fontSize = 10.sp),
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = strings.statusHeader.uppercase(),
                style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, fontSize = 10.sp),
                maxLines = 1
            )
        }
        // Sits outside the padded Row, so the divider spans the full width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ForgeCinematicColors.line)
        )
    }
}

@Composable
private fun LockSectionHeader(title: String, count: Int) {
    // The 10.dp top padding leaves 22.dp of the fixed 32.dp height for the centred text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .padding(start = RowPadding, top = 10.dp, end = RowPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title.uppercase(),
            style = ForgeCinematicType.eyebrow.copy(fontSize = 10.sp),
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = count.toString(),
            style = ForgeCinematicType.caption.copy(fontSize = 11.sp),
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(10.dp))
        // The weighted rule stretches across whatever width the title and count leave.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(ForgeCinematicColors.line)
        )
    }
}
