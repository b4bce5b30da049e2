/*
 * Renders season progress on a cinematic details screen as glyphs, localized text, a focusable
 * chip and a non-focusable summary row. All of it is driven by a CinematicSeasonProgress. Its
 * status chooses the glyph, the tint and the state word. Its watched and total counts feed the
 * count text, and its fraction, when present, feeds a progress bar. The chip keeps its own focus
 * flag and passes it to cinematicSeasonTint, so the glyph changes color as focus moves.
 */
package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/** Maps a status tint to its cinematic color. */
@Composable
private fun cinematicTint(tint: CinematicStatusTint): Color = when (tint) {
    CinematicStatusTint.Muted -> ForgeCinematicColors.text3
    CinematicStatusTint.Progress -> ForgeCinematicColors.gold
    CinematicStatusTint.Complete -> ForgeCinematicColors.success
    CinematicStatusTint.OnFocus -> ForgeCinematicColors.textOnFocus
}

/**
 * Small season state glyph: hollow ring for not-started, the in-progress
 * glyph for in-progress, check for completed, dash for an empty season.
 */
@Composable
fun ForgeCinematicSeasonGlyph(
    status: CinematicSeasonStatus,
    tint: Color,
    size: Dp = 12.dp,
) {
    when (status) {
        CinematicSeasonStatus.InProgress ->
            ForgeGlyphInProgress(tint = tint, size = size)

        // The check is drawn 2dp larger than the requested size with a fixed 2dp stroke, so the
        // default 12dp glyph gives a 14dp check.
        CinematicSeasonStatus.Completed ->
            ForgeGlyphCheck(tint, size = 2.dp + size, strokeWidth = 2.dp)

        CinematicSeasonStatus.NotStarted -> {
            Canvas(modifier = Modifier.size(size)) {
                val stroke = 1.4.dp.toPx()
                // The radius is reduced by half the stroke so the ring's outer edge stays inside
                // the canvas. For example, a 24px canvas with a 2.8px stroke gives a radius of 12
                // − 1.4 = 10.6px.
                val r = this.size.minDimension / 2f - stroke / 2f
                drawCircle(
                    color = tint,
                    radius = r,
                    style = Stroke(width = stroke),
                )
            }
        }

        CinematicSeasonStatus.Empty -> {
            Canvas(modifier = Modifier.size(size)) {
                val stroke = 1.6.dp.toPx()
                val w = this.size.width
                val h = this.size.height
                // The dash spans the middle 60% of the width at vertical center. Its round caps
                // extend half the stroke past each end.
                drawLine(
                    color = tint,
                    start = Offset(w * 0.2f, h / 2f),
                    end = Offset(w * 0.8f, h / 2f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/** Localized status word for a season's progress. */
@Composable
fun cinematicSeasonStateText(status: CinematicSeasonStatus): String =
    stringResource(
        when (status) {
            CinematicSeasonStatus.NotStarted -> R.string.cin_details_season_state_not_started
            CinematicSeasonStatus.InProgress -> R.string.cin_details_season_state_in_progress
            CinematicSeasonStatus.Completed -> R.string.cin_details_season_state_completed
            CinematicSeasonStatus.Empty -> R.string.cin_details_empty_season
        },
    )

/** Watched/total episode count text for a season; an empty season gets the zero episode count. */
@Composable
fun cinematicSeasonCountText(progress: CinematicSeasonProgress): String {
    val context = LocalContext.current
    // A zero-total season uses the episode-count plural with quantity 0 instead of the
    // watched/total plural, so it never reads as zero of zero.
    return if (progress.total == 0) {
        context.resources.getQuantityString(R.plurals.cin_details_episode_count, 0, 0)
    } else {
        // The plural form is chosen by the watched count, and both watched and total are passed as
        // format arguments. For example, 3 of 10 selects the form for 3 and formats with 3 and 10.
        context.resources.getQuantityString(
            R.plurals.cin_details_season_watched,
            progress.watched,
            progress.watched,
            progress.total,
        )
    }
}

/**
 * Focusable season chip: state glyph and season number in a pill card.
 * Announced with its description and state, and as selected when active.
 */
@Composable
fun CinematicSeasonChip(
    number: Int,
    description: String,
    progress: CinematicSeasonProgress,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Focus is tracked locally because the chip's tint depends on whether it currently holds
    // focus.
    var focused by remember { mutableStateOf(false) }
    // The tint is recomputed on every recomposition caused by a focus change, so the glyph follows
    // focus and status together.
    val tint = cinematicTint(cinematicSeasonTint(progress.status, focused = focused))
    // The spoken description combines the caller's description with the localized state word, so
    // the state is announced without reading the glyph.
    val chipDescription = stringResource(
        R.string.cin_details_season_chip_description,
        description,
        cinematicSeasonStateText(progress.status),
    )
    ForgeCinematicCard(
        onClick = onClick,
        selected = active,
        shape = RoundedCornerShape(ForgeCinematicShapes.pill),
        selectedScale = 1.05f,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .semantics {
                contentDescription = chipDescription
                // The selected semantic mirrors active, the same flag that drives the card's
                // visual selection and its 1.05 scale.
                selected = active
            },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            ForgeCinematicSeasonGlyph(status = progress.status, tint = tint)
            Text(
                text = number.toString(),
                maxLines = 1,
                style = ForgeCinematicType.label.copy(color = Color.Unspecified),
            )
        }
    }
}

/**
 * Season progress summary: label with the watched count, a small progress
 * bar when a fraction is known, and a completed marker. Not focusable.
 */
@Composable
fun CinematicSeasonSummary(
    label: String,
    progress: CinematicSeasonProgress,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CinematicDetailsText(
            text = "$label · ${cinematicSeasonCountText(progress)}",
            style = ForgeCinematicType.label,
            maxLines = 1,
        )
        // The bar appears only when a fraction is known. A null fraction leaves just the label
        // and, if completed, the marker.
        progress.fraction?.let { fraction ->
            ForgeCinematicProgressBar(
                progress = fraction.toFloat(),
                tint = if (progress.isCompleted) {
                    ForgeCinematicColors.success
                } else {
                    ForgeCinematicColors.gold
                },
                modifier = Modifier.width(56.dp),
            )
        }
        // The completed marker depends only on isCompleted, so it shows even when no fraction is
        // available.
        if (progress.isCompleted) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ForgeGlyphCheck(ForgeCinematicColors.success, size = 14.dp, strokeWidth = 2.dp)
                Text(
                    text = stringResource(R.string.cin_details_season_state_completed),
                    maxLines = 1,
                    style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.success),
                )
            }
        }
    }
}
