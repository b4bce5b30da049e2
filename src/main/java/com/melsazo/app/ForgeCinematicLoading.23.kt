package com.melsazo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

private val SkeletonSoft = ForgeSkeletonSoftColor

/* ─────────────────────────────────────────────────────────────────────────────
 * Surface-specific skeletons
 * ───────────────────────────────────────────────────────────────────────────── */

@Composable
private fun CollectionsSkeleton(state: State<Float>, modifier: Modifier) {
    Column(
        modifier = modifier.padding(
            horizontal = ForgeCinematicSpacing.safeHorizontal,
            vertical = ForgeCinematicSpacing.safeVertical,
        ),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
    ) {
        // Header
        val g = ForgeSkeletonGeometry
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                Block(state, 200.dp, 28.dp)
                Block(state, 120.dp, 9.dp, 4.dp, SkeletonSoft)
            }
            // SpaceBetween pushes this block to the right edge, opposite the title column.
            Block(state, 150.dp, 34.dp, 17.dp)
        }
        // Tile grid
        CollectionsGrid(state)
    }
}

/**
 * Standalone tile-grid skeleton. Same visual as the grid that
 * CollectionsSkeleton renders, but sized to fill the host container,
 * with no header above it.
 */
@Composable
fun ForgeCollectionsGridSkeleton(modifier: Modifier = Modifier) {
    // One pulse State drives the whole grid.
    val state = rememberForgeSkeletonPulse()
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // lambda.
    val announcement = stringResource(ForgeSkeletonSurface.Collections.announcement)
    // clearAndSetSemantics drops the placeholders' own semantics, so accessibility services hear
    // the single announcement instead of one node per block. clipToBounds follows padding, so
    // overflowing tiles are cut at the padded edge.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 4.dp, top = 8.dp, end = 4.dp)
            .clipToBounds()
            .clearAndSetSemantics { contentDescription = announcement },
    ) {
        CollectionsGrid(state)
    }
}
