package com.melsazo.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val SkeletonSoft = ForgeSkeletonSoftColor

// Collections grid placeholder: two rows of responsive skeleton tiles with
// two short blocks under each tile.
@Composable
private fun CollectionsGrid(state: State<Float>) {
    // The same gap feeds the column count, the tile width and the spacing, so these always match.
    val gap = 18.dp
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val columns = forgeCollectionsGridColumns(
            widthDp = maxWidth.value.toInt(),
            minTileDp = 250,
            gapDp = gap.value.toInt(),
            minColumns = 2,
            maxColumns = 5
        )
        // Subtracts the gaps before dividing so the tiles and spacers fill the row exactly. For
        // example, 1000dp across 3 columns gives (1000 - 36) / 3 ≈ 321.3dp per tile.
        val tileWidth = (maxWidth - gap * (columns - 1)) / columns
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            repeat(2) {
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    repeat(columns) { col ->
                        Column(modifier = Modifier.width(tileWidth), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            FillBlock(state, Modifier.fillMaxWidth().aspectRatio(16f / 9f), ForgeCinematicShapes.tile)
                            // Odd columns get a 45% title bar and even columns 60%, so the rows
                            // don't look uniform.
                            Block(state, tileWidth * (0.60f - 0.15f * (col % 2)), 10.dp, 4.dp, SkeletonSoft)
                            Block(state, tileWidth * 0.30f, 8.dp, 4.dp, SkeletonSoft)
                        }
                    }
                }
            }
        }
    }
}
