package com.melsazo.app

import kotlin.math.ceil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private val SkeletonSoft = ForgeSkeletonSoftColor

/**
 * Catalog loading skeleton: lays out the title, the placeholder rows and the
 * card grid while content is loading.
 */
@Composable
private fun CatalogSkeleton(series: Boolean, announce: String, modifier: Modifier) {
    val geometry = ForgeSkeletonGeometry
    val pulse = rememberForgeSkeletonPulse()
    Box(
        modifier = modifier
            .forgeSkeletonReclaimSafeArea()
            .fillMaxSize()
            .background(ForgeCinematicColors.bg),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 16.dp, end = 24.dp, bottom = 6.dp),
        ) {
            // Screen readers hear only the announce text for this column. The title and
            // placeholder bars beneath it are hidden from them.
            Column(
                modifier = Modifier
                    .width(184.dp)
                    .fillMaxHeight()
                    .clearAndSetSemantics { contentDescription = announce },
            ) {
                Text(
                    text = stringResource(if (series) R.string.nav_series else R.string.nav_movies),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = ForgeCinematicType.display.copy(fontSize = 31.sp, lineHeight = 34.sp),
                )
                Spacer(Modifier.height(ForgeCinematicSpacing.s12))
                // A radius of half the 34.dp height gives the pill fully rounded ends.
                Block(pulse, width = 184.dp, height = 34.dp, radius = 17.dp, color = SkeletonSoft)
                Spacer(Modifier.height(ForgeCinematicSpacing.s12))
                repeat(12) { index ->
                    Box(Modifier.height(30.dp), contentAlignment = Alignment.CenterStart) {
                        // Bar widths cycle every four rows through 150, 132, 114 and 96 dp. For
                        // example, index 5 gives 150 - 1 * 18 = 132.
                        Block(
                            pulse,
                            width = (150 - (index % 4) * 18).dp,
                            height = 10.dp,
                            radius = 4.dp,
                            color = SkeletonSoft,
                        )
                    }
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Column(Modifier.fillMaxWidth().height(74.dp)) {
                    Row(Modifier.fillMaxWidth().height(34.dp), verticalAlignment = Alignment.CenterVertically) {
                        Block(pulse, width = 200.dp, height = 24.dp)
                    }
                    Spacer(Modifier.height(5.dp))
                    Block(pulse, width = 220.dp, height = 9.dp, radius = 4.dp, color = SkeletonSoft)
                }
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
                    // The 8.dp taken off matches the grid's 4.dp start and end padding, so the
                    // column count is fitted to the width the cards actually get.
                    val grid = forgeCatalogSkeletonGrid(
                        (maxWidth - 8.dp).value.toInt(),
                        maxHeight.value.toInt(),
                    )
                    // Unbounded height lets the rows run past the box instead of being squeezed.
                    // The parent's clipToBounds cuts off the overflow, so a slightly generous row
                    // count never shrinks the cards.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 6.dp, end = 4.dp)
                            .wrapContentHeight(Alignment.Top, unbounded = true),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        repeat(grid.rows) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                repeat(grid.columns) {
                                    // An equal weight gives every card in a row the same share of
                                    // the width left after the 12.dp gaps.
                                    CatalogSkeletonCard(modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                    // This is declared after the grid so it draws on top of it. It fades the
                    // clipped last row into the background instead of leaving a hard cut.
                    Spacer(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(22.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, ForgeCinematicColors.bg),
                                ),
                            ),
                    )
                }
            }
        }
    }
}

internal fun forgeCatalogSkeletonGrid(gridWidthDp: Int, gridHeightDp: Int): ForgeSkeletonGrid {
    val columns = forgeCatalogGridColumns(gridWidthDp)
    val gap = 12
    val labelHeight = 18
    val metricHeight = 10
    val contentWidth = gridWidthDp - (columns - 1) * gap
    val posterWidth = contentWidth.toFloat() / columns
    // Posters are 2:3, so height is width times 1.5. Example: 4 columns in 1000dp give 241 wide,
    // 361.5 tall, a 389.5 row, and 3 rows at 800dp.
    val posterHeight = posterWidth / 0.6666667f
    val rowHeight = posterHeight + labelHeight + metricHeight
    val rows = ceil(gridHeightDp / rowHeight).toInt().coerceIn(1, 4)
    return ForgeSkeletonGrid(columns, rows)
}

// Catalog callbacks that ignore every event.
internal fun forgeInertCatalogCallbacks(): ForgeCatalogCallbacks = ForgeCatalogCallbacks(
    onOpenOptions = {},
    onNavigateUp = {},
    onMoveFromOptions = {},
    onOpenSeries = {},
    onOpenMovie = {},
    onPlayLive = {},
    onLoadMoreLive = {},
    onDismiss = { _, _ -> },
    onDismissStart = { _, _ -> },
    null,
    false,
)
