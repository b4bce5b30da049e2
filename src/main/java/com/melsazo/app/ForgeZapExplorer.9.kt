package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.i18n.rememberForgeClock
import com.melsazo.app.shared.presentation.live.LiveChannelRow

/**
 * Part of the zap explorer screen: draws the focused channel card with its
 * current and next programme, progress and remaining minutes.
 */
@Composable
private fun ZapFocusDeck(row: LiveChannelRow?, nowMillis: Long) {
    val hm = rememberForgeClock()
    val shape = RoundedCornerShape(10.dp)
    // The fixed height fits the three rows with 3dp spacing and does not change with their
    // content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        ForgeCinematicColors.surface2.copy(alpha = 0.85f),
                        ForgeCinematicColors.surface1.copy(alpha = 0.7f),
                    ),
                ),
            )
            .border(1.dp, ForgeCinematicColors.line, shape)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // With no row, the card's background and border still draw, so the deck keeps its fixed
        // 70dp slot instead of collapsing while nothing is focused.
        val ch = row ?: return@Column
        val epg = forgeLiveEpg(ch.epg, nowMillis)
        // With no current programme there is no title, range or progress to show, so a single
        // guide caption replaces all rows.
        if (epg == null) {
            Text(
                text = stringResource(R.string.live_no_guide),
                style = ForgeCinematicType.caption,
                maxLines = 2,
            )
            return@Column
        }
        Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.live_now).uppercase(),
                style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.live),
            )
            // The title takes the weighted slot, so a long name is ellipsized rather than pushing
            // the time range out of the row.
            Text(
                text = epg.now.title,
                style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "${hm(epg.now.startMillis)} – ${hm(epg.now.stopMillis)}",
                style = ForgeCinematicType.caption,
                maxLines = 1,
            )
        }
        Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ForgeCinematicProgressBar(
                progress = epg.now.progress,
                color = ForgeCinematicColors.live,
                trackHeight = 3.dp,
                modifier = Modifier.weight(1f),
            )
            // The quantity is passed twice: once to pick the plural form and once as the format
            // argument that fills in the number.
            val remaining = forgeLiveMinutesLeft(epg.now.stopMillis, nowMillis)
            Text(
                text = pluralStringResource(R.plurals.live_minutes_left, remaining, remaining),
                style = ForgeCinematicType.caption,
                maxLines = 1,
            )
        }
        // The following programme is optional; without it the third row is skipped and the card
        // keeps its fixed height.
        val next = epg.next
        if (next != null) {
            Row(
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = stringResource(R.string.live_next).uppercase(),
                    style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3),
                )
                Text(
                    text = next.title,
                    style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = hm(next.startMillis),
                    style = ForgeCinematicType.caption,
                    maxLines = 1,
                )
            }
        }
    }
}
