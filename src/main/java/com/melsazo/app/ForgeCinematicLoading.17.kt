package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

// Home loading placeholder: a metadata block followed by two poster rails,
// exposed to accessibility as a single content description.
@Composable
private fun HomeSkeleton(
    phase: State<Float>,
    description: String,
    modifier: Modifier,
) {
    val geometry = ForgeSkeletonGeometry
    // clearAndSetSemantics drops the placeholders' own semantics, so screen readers announce only
    // the description, not each block.
    Column(
        modifier = modifier
            .clearAndSetSemantics { contentDescription = description }
            .padding(
                start = 32.dp,
                top = ForgeCinematicSpacing.safeVertical,
                end = ForgeCinematicSpacing.safeHorizontal,
            ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The metadata block is fixed at 190dp (170 + 20), so the rails below start at the same
        // offset whatever its content measures.
        Column(
            modifier = Modifier.height(170.dp + 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.height(18.dp))
            // Every placeholder reads the same phase state, so they all stay in step.
            Block(phase, 320.dp, 32.dp)
            TextLines(phase, listOf(220.dp, 420.dp, 360.dp))
            Spacer(Modifier.height(4.dp))
            PillRow(phase, listOf(120.dp, 104.dp))
        }
        SkeletonRail(phase, 176.dp, 99.dp, 12.dp, 6)
        SkeletonRail(phase, 160.dp, 90.dp, 12.dp, 6)
    }
}
