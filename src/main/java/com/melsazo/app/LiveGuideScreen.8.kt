package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.DateFormat

/**
 * Spotlight panel of the live guide: channel block, the programme's title, times,
 * status and progress. Narrow panels (under 320dp) use a compact layout with the
 * progress bar pinned to the bottom edge.
 */
@Composable
private fun GuideSpotlightPanel(spotlight: GuideSpotlight?, format: DateFormat, modifier: Modifier = Modifier) {
    val colors = ForgeCinematicColors
    val shape = RoundedCornerShape(ForgeCinematicShapes.card)
    BoxWithConstraints(
        modifier = modifier
            .clip(shape)
            .background(colors.surface1)
            .border(1.dp, colors.line, shape),
    ) {
        // Panels narrower than 320dp switch to the compact layout. This changes the padding, the
        // channel column and logo sizes, the order of the detail rows, and where the progress bar
        // is drawn.
        val compact = maxWidth < 320.dp
        // Channel block on the left, programme details on the right
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = if (compact) 6.dp else 8.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no spotlight, only the source note is shown. The compact progress bar below is
            // skipped too, because it reads spotlight?.progress.
            if (spotlight == null) {
                Text(
                    text = stringResource(R.string.guide_source_note),
                    modifier = Modifier,
                    style = ForgeCinematicType.body.copy(color = colors.text3, fontSize = 13.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                // The channel column has a fixed width, and the details column takes the remaining
                // width through its weight.
                Column(
                    modifier = Modifier.width(if (compact) 58.dp else 76.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    LiveLogo(
                        spotlight.logoUrl,
                        spotlight.channelName,
                        if (compact) 54.dp else 64.dp,
                        if (compact) 32.dp else 38.dp,
                    )
                    // A channel number becomes a prefix, for example 12 and "News" give "12 ·
                    // News". Without a number, only the name shows.
                    Text(
                        text = spotlight.channelNumber?.let { "$it · ${spotlight.channelName}" } ?: spotlight.channelName,
                        modifier = Modifier,
                        style = ForgeCinematicType.caption.copy(
                            color = colors.text2,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            textAlign = TextAlign.Center,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    val programme = spotlight.programme
                    // The countdown exists only when minutes is non-null and the status is OnAir
                    // or Upcoming. Any other status yields null, and no summary text is drawn.
                    val summary = spotlight.minutes?.let { minutes ->
                        when (spotlight.status) {
                            // The minutes value is passed twice: once to pick the plural form and
                            // once as the format argument.
                            GuideSpotlightStatus.OnAir -> pluralStringResource(R.plurals.guide_ends_in, minutes, minutes)
                            GuideSpotlightStatus.Upcoming -> pluralStringResource(R.plurals.guide_starts_in, minutes, minutes)
                            else -> null
                        }
                    }
                    // The compact order is status and countdown, then times, then title. The
                    // synopsis line and the inline progress bar are left out to fit the shorter
                    // panel.
                    if (compact) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            GuideStatusTag(spotlight.status)
                            // The weighted spacer pushes the countdown to the right edge and keeps
                            // at least a 6dp gap after the status tag.
                            Spacer(Modifier.weight(1f).widthIn(min = 6.dp))
                            if (summary != null) {
                                Text(
                                    text = summary,
                                    modifier = Modifier,
                                    style = ForgeCinematicType.caption.copy(
                                        color = if (spotlight.status == GuideSpotlightStatus.OnAir) colors.live else colors.text2,
                                        fontSize = 11.sp,
                                    ),
                                    maxLines = 1,
                                )
                            }
                        }
                        programme?.let {
                        // The formatted times are remembered, keyed on both timestamps and the
                        // format. They are reformatted only when the programme's times or the
                        // DateFormat change, not on every recomposition.
                        val start = remember(it.startMillis, it.stopMillis, format) { format.format(java.util.Date(it.startMillis)) }
                        val end = remember(it.startMillis, it.stopMillis, format) { format.format(java.util.Date(it.stopMillis)) }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "$start – $end",
                                    modifier = Modifier,
                                    style = ForgeCinematicType.label.copy(color = colors.text1, fontSize = 12.sp),
                                    maxLines = 1,
                                    softWrap = false,
                                )
                                // The weight uses fill = false, so the duration takes only the
                                // space it needs and ellipsizes first. The time range next to it
                                // never wraps.
                                spotlight.durationMinutes?.let { duration ->
                                    Text(
                                        text = "· ${guideDurationText(duration)}",
                                        modifier = Modifier.weight(1f, fill = false),
                                        style = ForgeCinematicType.caption.copy(fontSize = 11.sp),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                        // Without a programme, the title falls back to the no-data string in the
                        // dimmer text2 colour.
                        Text(
                            text = programme?.title ?: stringResource(R.string.guide_no_data),
                            modifier = Modifier,
                            style = ForgeCinematicType.titleM.copy(
                                color = if (programme == null) colors.text2 else colors.text1,
                                fontFamily = ForgeCinematicFonts.display,
                                fontSize = 19.sp,
                                lineHeight = 22.sp,
                            ),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            GuideStatusTag(spotlight.status)
                            programme?.let {
                                val start = remember(it.startMillis, it.stopMillis, format) { format.format(java.util.Date(it.startMillis)) }
                                val end = remember(it.startMillis, it.stopMillis, format) { format.format(java.util.Date(it.stopMillis)) }
                                Text(
                                    text = "$start – $end",
                                    modifier = Modifier,
                                    style = ForgeCinematicType.label.copy(color = colors.text1, fontSize = 12.sp),
                                    maxLines = 1,
                                    softWrap = false,
                                )
                                spotlight.durationMinutes?.let { duration ->
                                    Text(
                                        text = "· ${guideDurationText(duration)}",
                                        modifier = Modifier.weight(1f, fill = false),
                                        style = ForgeCinematicType.caption.copy(fontSize = 11.sp),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = programme?.title ?: stringResource(R.string.guide_no_data),
                                modifier = Modifier.weight(1f),
                                style = ForgeCinematicType.titleM.copy(
                                    color = if (programme == null) colors.text2 else colors.text1,
                                    fontFamily = ForgeCinematicFonts.display,
                                    fontSize = 19.sp,
                                    lineHeight = 22.sp,
                                ),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The countdown and the short progress bar stack right-aligned beside
                            // the title. Either one may be absent.
                            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                if (summary != null) {
                                    Text(
                                        text = summary,
                                        modifier = Modifier,
                                        style = ForgeCinematicType.caption.copy(
                                            color = if (spotlight.status == GuideSpotlightStatus.OnAir) colors.live else colors.text2,
                                            fontSize = 11.sp,
                                        ),
                                        maxLines = 1,
                                    )
                                }
                                // In the wide layout the progress bar sits inline here. The
                                // compact layout draws it along the bottom edge instead.
                                spotlight.progress?.let {
                                    ForgeCinematicProgressBar(
                                        progress = it,
                                        modifier = Modifier.width(56.dp),
                                        tone = colors.live,
                                        height = 3.dp,
                                    )
                                }
                            }
                        }
                        // Without a programme the placeholder detail shows; a blank subtitle and synopsis show nothing
                        val detail = if (programme == null) {
                            stringResource(R.string.guide_no_data_detail)
                        } else {
                            // Subtitle "Pilot" with synopsis "Intro" gives "Pilot  —  Intro".
                            // Subtitle alone gives "Pilot". Two nulls join to an empty string,
                            // which takeIf turns into null.
                            listOfNotNull(programme.subtitle, programme.synopsis).joinToString("  —  ").takeIf { value -> value.isNotBlank() }
                        }
                        if (detail != null) {
                            Text(
                                text = detail,
                                modifier = Modifier,
                                style = ForgeCinematicType.body.copy(color = colors.text2, fontSize = 11.5.sp, lineHeight = 14.sp),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
        // This bar is drawn after the Row inside the BoxWithConstraints, so it overlays the
        // panel's bottom edge rather than taking layout space in the Row.
        if (compact) {
            spotlight?.progress?.let {
                ForgeCinematicProgressBar(
                    progress = it,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 12.dp, vertical = 2.dp)
                        .fillMaxWidth(),
                    tone = colors.live,
                    height = 2.dp,
                )
            }
        }
    }
}
