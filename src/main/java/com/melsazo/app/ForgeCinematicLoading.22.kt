package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// The timeline skeleton screen: a column of placeholder rows for the guide header, channel pills and
// the programme grid. Members it uses that are declared elsewhere in this file:
//   private val ForgeSkeletonSoftColor: Color
//   private fun Block(state: State<Float>, width: Dp, height: Dp, radius: Dp = ..., color: Color = ...)
//   private fun FillBlock(state: State<Float>, modifier: Modifier, radius: Dp, color: Color)
//   private fun PillRow(state: State<Float>, widths: List<Dp>, height: Dp)

// ═══════════════════════════════════════════════════════════════════════
//  TIMELINE / EPG skeleton
// ═══════════════════════════════════════════════════════════════════════

private val SkeletonSoft = ForgeSkeletonSoftColor

@Composable
private fun TimelineSkeleton(
    pulse: State<Float>,
    announce: String,
    modifier: Modifier = Modifier,
) {
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    // The row count comes from the screen height in dp, so the placeholder grid is sized to the
    // display. screenHeightDp is already a whole number, so toInt() loses nothing.
    val rowCount = forgeTimelineSkeletonRows(screenH.value.toInt())
    Column(
        modifier
            .padding(
                start = GuideCinematicLayout.padHorizontal,
                top = GuideCinematicLayout.padTop,
                end = GuideCinematicLayout.padHorizontal,
                bottom = GuideCinematicLayout.padBottom,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Identity row: channel-column title + programme chrome slabs.
        Row(
            Modifier.fillMaxWidth().height(88.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // clearAndSetSemantics drops the kicker and title texts from accessibility, so screen
            // readers announce only `announce` for this column.
            Column(
                Modifier
                    .width(GuideCinematicLayout.channelColumnWidth)
                    .fillMaxHeight()
                    .clearAndSetSemantics { contentDescription = announce },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                val guideKicker = stringResource(R.string.nav_live_tv).uppercase()
                val guideTitle = stringResource(R.string.guide_title)
                Text(
                    text = guideKicker,
                    style = ForgeCinematicType.eyebrow.copy(fontSize = 11.sp, lineHeight = 14.sp),
                    maxLines = 1,
                )
                Text(
                    text = guideTitle,
                    style = ForgeCinematicType.headline.copy(fontSize = 26.sp, lineHeight = 28.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(Modifier.weight(1f).fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
                Block(pulse, 64.dp, 40.dp, ForgeCinematicShapes.logo)   // logo chrome
                Spacer(Modifier.width(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Block(pulse, 220.dp, 22.dp)                          // show headline
                    Block(pulse, 140.dp, 9.dp, radius = 4.dp, color = SkeletonSoft)
                    Block(pulse, 300.dp, 9.dp, radius = 4.dp, color = SkeletonSoft)
                }
            }
        }

        // Rail filter + now chip pills.
        PillRow(pulse, listOf(96.dp, 64.dp, 64.dp), height = 30.dp)
        Spacer(Modifier.height(6.dp))

        // Time axis
        Row(Modifier.height(24.dp), verticalAlignment = Alignment.CenterVertically) {
            // This leaves the channel column empty so the time ticks line up over the programme
            // cells.
            Spacer(Modifier.width(GuideCinematicLayout.channelColumnWidth))
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // SpaceBetween puts the first and last ticks at the edges of the programme area
                // and spaces the other three evenly between them.
                repeat(5) { Block(pulse, 34.dp, 8.dp, radius = 3.dp, color = SkeletonSoft) }
            }
        }
        // Each row is 30dp tall with 2dp gaps between rows, so n rows need 30n + 2(n - 1) = 32n -
        // 2 dp. For example, 5 rows need 158dp, which fits the column exactly with no slack.
        Box(
            Modifier
                .fillMaxWidth()
                .height((32.dp * rowCount.toFloat() - 2.dp)),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                repeat(rowCount) { row ->
                    Row(Modifier.height(30.dp), verticalAlignment = Alignment.CenterVertically) {
                        Row(
                            Modifier.width(GuideCinematicLayout.channelColumnWidth).fillMaxHeight(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Block(pulse, 36.dp, 22.dp, radius = 4.dp)
                            Spacer(Modifier.width(10.dp))
                            // The name placeholder widths cycle through 110, 94 and 78 dp every
                            // three rows, so the rows do not look identical.
                            Block(pulse, (110 - (row % 3) * 16).dp, 8.dp, radius = 4.dp, color = SkeletonSoft)
                        }
                        val cells = forgeTimelineSkeletonCells(row)
                        Row(
                            Modifier.weight(1f).fillMaxHeight(),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each cell's weight is divided by the row total, so the weights sum
                            // to 1 and the cells fill the programme width in proportion. For
                            // example, cells 2, 1, 1 get weights 0.5, 0.25 and 0.25.
                            val total = cells.sum().toFloat()
                            cells.forEach { w ->
                                FillBlock(pulse, Modifier.weight(w / total).fillMaxHeight(), 4.dp, SkeletonSoft)
                            }
                        }
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Same channel-column offset as the time axis, so the line is measured across the
            // programme area only.
            Spacer(Modifier.width(GuideCinematicLayout.channelColumnWidth))
            Box(Modifier.weight(1f).fillMaxHeight()) {
                Spacer(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(0.25f)
                        .drawBehind {
                            // The line is drawn on the right edge of a box a quarter of the
                            // programme width wide, so it sits 25% of the way across.
                            drawLine(
                                color = ForgeCinematicColors.live.copy(alpha = 0.3f),
                                start = Offset(size.width, 0f),
                                end = Offset(size.width, size.height),
                                strokeWidth = 1.5.dp.toPx(),
                            )
                        },
                )
            }
        }
        // This weighted spacer takes the leftover height, which keeps the footer slab at the
        // bottom.
        Spacer(Modifier.weight(1f))
        // Footer slab.
        Spacer(Modifier.height(30.dp))
    }
}
