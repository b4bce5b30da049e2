package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.preferences.collections.UserCollection

/**
 * A collection cover: a tinted diagonal gradient backdrop with the cover
 * columns laid out from the right edge.
 *
 * Columns: each [ForgeCoverColumn] takes exactly one third of the cover width.
 * [ForgeCoverColumn.Poster] shows a poster, [ForgeCoverColumn.Logos] a set of
 * logos. With fewer than three columns, the remaining width on the left shows a
 * large monogram of the collection name.
 *
 * [showText] controls the name and count line at the bottom; the scrim and the
 * composition strip are always drawn.
 */
@Composable
fun ForgeCollectionCover(
    collection: UserCollection,
    columns: List<ForgeCoverColumn>,
    tint: ForgeCollectionTint,
    counts: ForgeCollectionCounts,
    focused: Boolean,
    modifier: Modifier = Modifier,
    showText: Boolean = true,
) {
    val palette = ForgeCinematicColors
    // The gradient end is a fixed pixel offset, not the measured size. On covers larger than
    // 900×600 px the deep tint continues past that point.
    BoxWithConstraints(
        modifier = modifier.background(
            Brush.linearGradient(
                colors = listOf(tint.glow, tint.deep),
                start = Offset.Zero,
                end = Offset(900f, 600f)
            )
        )
    ) {
        // Each column gets a fixed third of the width whatever the column count, so a 300dp cover
        // gives 100dp columns.
        val columnWidth = maxWidth / 3
        val posterColumnCount = columns.size

        // The monogram fills the width the cover columns leave free on the left.
        if (posterColumnCount < 3) {
            // The free width shrinks by one column per entry. With one column on a 300dp cover the
            // monogram box is 200dp, and with two it is 100dp.
            Box(
                modifier = Modifier
                    .width(maxWidth - columnWidth * posterColumnCount)
                    .fillMaxHeight()
                    .padding(start = 14.dp, top = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // With no columns the monogram has the whole width, so it is drawn larger (72sp)
                // and a little brighter (alpha 0.16) than beside columns (52sp, alpha 0.12).
                Text(
                    text = forgeCollectionMonogram(collection.name),
                    style = ForgeCinematicType.display.copy(
                        color = Color.White.copy(
                            alpha = if (posterColumnCount == 0) 0.16f else 0.12f
                        ),
                        fontSize = if (posterColumnCount == 0) 72.sp else 52.sp,
                        lineHeight = if (posterColumnCount == 0) 74.sp else 54.sp
                    ),
                    maxLines = 1
                )
            }
        }

        // Children of this box draw in order, so the empty frame sits under the columns, scrim,
        // text and strip.
        if (collection.entries.isEmpty()) {
            EmptyCoverFrame()
        }

        // Right side: poster and logo columns, top to bottom.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
            verticalAlignment = Alignment.Top,
        ) {
            // The row is aligned to the end, so the last column in the list touches the right
            // edge.
            columns.forEach { column ->
                Box(
                    modifier = Modifier
                        .width(columnWidth)
                        .fillMaxHeight()
                        .padding(start = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    when (column) {
                        is ForgeCoverColumn.Poster -> CoverPoster(
                            url = column.art.url,
                            width = columnWidth,
                            height = maxHeight
                        )
                        is ForgeCoverColumn.Logos -> CoverLogos(column.logos)
                    }
                }
            }
        }

        // Readability scrim over the art for the bottom text block.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color.Transparent,
                            0.42f to Color.Transparent,
                            1f to palette.bg0.copy(alpha = 0.94f)
                        )
                    )
                )
                .background(
                    Brush.horizontalGradient(
                        // Darkest at the left edge, transparent from 55% of the width on.
                        colorStops = arrayOf(
                            0f to palette.bg0.copy(alpha = 0.55f),
                            0.55f to Color.Transparent,
                        )
                    )
                )
        )

        // Name and count line, only when text is shown.
        if (showText) {
            // The text block is drawn after the scrim so it sits over the darkened bottom area.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The name is limited to one line and ellipsized, so long names cannot push the
                // count line upward.
                Text(
                    text = collection.name,
                    style = ForgeCinematicType.titleL.copy(
                        color = palette.text1,
                        fontSize = 18.sp,
                        lineHeight = 22.sp
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = forgeCollectionCountLine(counts).ifEmpty {
                        stringResource(R.string.collections_cover_empty)
                    },
                    style = ForgeCinematicType.caption.copy(
                        color = if (focused) palette.text1 else palette.text2
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // Always-visible proportion strip along the bottom edge.
        ForgeCollectionCompositionStrip(
            counts = counts,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(3.dp),
        )
    }
}
