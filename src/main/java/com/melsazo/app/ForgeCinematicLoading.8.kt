/*
 * Draws one row per loading stage: a small status mark drawn on a canvas, the stage's label, and a
 * short status text, all styled by the stage's status. StageRow picks the colours and text from
 * ForgeStageStatus and hands the icon to StageMark, which paints inside a fixed 14dp box. Each
 * `when` over the status names every case, so a new status value must be handled in all of them.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * In this file it colours only the innermost dot of the Active mark.
 */
private val ForgeBrandOrange = Color(0xFFFF6C00)

// One stage of the loading screen: status mark, stage label and status text.
@Composable
private fun StageRow(report: ForgeProviderStageReport) {
    // Pending and Unavailable share the dimmest colour. The label below overrides Active with
    // text1, so the active stage's name is brighter than its status text.
    val accent = when (report.status) {
        ForgeStageStatus.Active -> ForgeCinematicColors.accent
        ForgeStageStatus.Done -> ForgeCinematicColors.text2
        ForgeStageStatus.Pending,
        ForgeStageStatus.Unavailable -> ForgeCinematicColors.text3
    }
    Row(
        modifier = Modifier.fillMaxWidth().height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StageMark(report.status)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all the width the mark and status text leave. A long label is
        // ellipsized, and the status text keeps its full size.
        Text(
            text = stringResource(report.stage.label),
            style = ForgeCinematicType.titleM.copy(
                color = if (report.status == ForgeStageStatus.Active) ForgeCinematicColors.text1 else accent,
            ),
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = when (report.status) {
                // If percent() yields null, the row shows the generic active text instead of a
                // number.
                ForgeStageStatus.Active -> report.progress.percent()
                    ?.let { stringResource(R.string.loading_percent, it) }
                    ?: stringResource(R.string.loading_stage_status_active)
                ForgeStageStatus.Done -> stringResource(R.string.loading_stage_status_done)
                ForgeStageStatus.Unavailable -> stringResource(R.string.loading_stage_status_unavailable)
                ForgeStageStatus.Pending -> stringResource(R.string.loading_stage_status_pending)
            },
            style = ForgeCinematicType.label.copy(color = accent),
            modifier = Modifier.padding(start = 12.dp),
            maxLines = 1,
        )
    }
}

@Composable
private fun StageMark(status: ForgeStageStatus) {
    Spacer(
        modifier = Modifier
            .size(14.dp)
            .drawBehind {
                // Using the smaller side keeps the circles inside a non-square box. At the 14dp
                // size both sides are equal, so the full radius is 7dp.
                val diameter = minOf(size.width, size.height)
                val center = Offset(size.width / 2f, size.height / 2f)
                when (status) {
                    ForgeStageStatus.Active -> {
                        drawCircle(ForgeCinematicColors.accentSoft, diameter / 2f, center)
                        // These are drawn largest first, so each smaller circle paints over the
                        // last. With a 14dp box the radii are 7dp, then 0.55 × 14 / 2 = 3.85dp,
                        // then 0.22 × 14 / 2 = 1.54dp.
                        drawCircle(ForgeCinematicColors.accent, diameter * 0.55f / 2f, center)
                        drawCircle(ForgeBrandOrange, diameter * 0.22f / 2f, center)
                    }
                    ForgeStageStatus.Done -> {
                        // Check mark drawn as two strokes.
                        val stroke = 2.dp.toPx()
                        // Points are fractions of the box, so the check scales with it. Both
                        // strokes share the point (0.42, 0.76), which forms the bottom vertex of
                        // the check.
                        drawLine(
                            ForgeCinematicColors.accent,
                            Offset(size.width * 0.18f, size.height * 0.52f),
                            Offset(size.width * 0.42f, size.height * 0.76f),
                            stroke,
                        )
                        drawLine(
                            ForgeCinematicColors.accent,
                            Offset(size.width * 0.42f, size.height * 0.76f),
                            Offset(size.width * 0.84f, size.height * 0.26f),
                            stroke,
                        )
                    }
                    // Pending is an empty outline ring. Unavailable below is a horizontal dash
                    // from 20% to 80% of the width, drawn at the vertical centre.
                    ForgeStageStatus.Pending -> drawCircle(
                        ForgeCinematicColors.lineStrong,
                        diameter / 2f,
                        center,
                        style = Stroke(1.5.dp.toPx()),
                    )
                    ForgeStageStatus.Unavailable -> drawLine(
                        ForgeCinematicColors.text3,
                        Offset(size.width * 0.2f, center.y),
                        Offset(size.width * 0.8f, center.y),
                        2.dp.toPx(),
                    )
                }
            },
    )
}
