package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.Locale

@Composable
private fun GuideStatusTag(
    status: GuideSpotlightStatus
) {
    val colors = ForgeCinematicColors
    val (label, color) = when (status) {
        GuideSpotlightStatus.OnAir -> stringResource(R.string.guide_on_air) to colors.live
        GuideSpotlightStatus.Upcoming -> stringResource(R.string.guide_up_next) to colors.accent
        GuideSpotlightStatus.Ended -> stringResource(R.string.guide_ended) to colors.text3
        GuideSpotlightStatus.NoData -> stringResource(R.string.guide_no_data) to colors.text3
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Canvas(Modifier.size(7.dp)) {
            // The marker shape differs by status, not just the colour: a filled dot for on air and
            // a ring for upcoming.
            when (status) {
                GuideSpotlightStatus.OnAir -> drawCircle(color = color)
                GuideSpotlightStatus.Upcoming -> drawCircle(
                    color = color,
                    style = Stroke(width = 1.5.dp.toPx())
                )
                else -> {
                    val mid = size.height / 2f
                    drawLine(
                        color = color,
                        start = Offset(0f, mid),
                        end = Offset(size.width, mid),
                        strokeWidth = 1.5.dp.toPx()
                    )
                }
            }
        }
        // Uppercasing with Locale.ROOT keeps the label the same on every device locale; the
        // default locale would change letters such as "i" under Turkish rules.
        Text(
            text = label.uppercase(Locale.ROOT),
            maxLines = 1,
            style = ForgeCinematicType.eyebrow.copy(
                color = color,
                fontSize = 10.sp,
                lineHeight = 12.sp
            )
        )
    }
}

@Composable
private fun guideDurationText(totalMinutes: Int): String {
    val (hours, minutes) = guideDurationParts(totalMinutes)
    // Hours are checked first, so when both parts are zero the minutes plural is used with a count
    // of 0.
    return when {
        hours == 0 -> pluralStringResource(R.plurals.guide_duration_minutes, minutes, minutes)
        minutes == 0 -> stringResource(R.string.guide_duration_hours, hours)
        else -> stringResource(R.string.guide_duration_hours_minutes, hours, minutes)
    }
}
