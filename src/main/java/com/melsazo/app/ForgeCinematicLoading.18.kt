package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val SkeletonSoft = ForgeSkeletonSoftColor

// Placeholder rail: a title bar above a row of `count` card skeletons, each an artwork block plus a caption block.
@Composable
private fun SkeletonRail(
    pulse: State<Float>,
    cardW: Dp,
    artH: Dp,
    gap: Dp,
    count: Int
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Block(pulse, 132.dp, 12.dp, 4.dp, SkeletonSoft)
        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
            // A count of zero or less draws no cards, but the title bar above still shows.
            repeat(count) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Block(pulse, cardW, artH, ForgeCinematicShapes.card)
                    // The caption is 70% of the card width, so a 120.dp card gets an 84.dp
                    // caption.
                    Block(pulse, cardW * 0.7f, 9.dp, 4.dp, SkeletonSoft)
                }
            }
        }
    }
}
