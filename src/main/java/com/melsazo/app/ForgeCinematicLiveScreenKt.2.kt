package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.i18n.rememberForgeClock
import java.util.Locale

@Composable
private fun LiveProgramme(epg: ForgeLiveEpg, nowMillis: Long) {
    val clock = rememberForgeClock()
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(ForgeCinematicColors.live))
            // Uppercasing runs on the whole formatted range with the device locale's casing rules,
            // so the clock times are uppercased too. Weight 1 lets this label take the leftover
            // width, keeping the minutes-left caption at the row's end.
            Text(stringResource(R.string.live_now_time_range, clock(epg.now.startMillis), clock(epg.now.stopMillis)).uppercase(Locale.getDefault()), Modifier.weight(1f), maxLines = 1, style = ForgeCinematicType.eyebrow.copy(color = ForgeCinematicColors.live))
            val minutesLeft = forgeLiveMinutesLeft(epg.now.stopMillis, nowMillis)
            // The count is passed twice: the first picks the plural form, the second fills in the
            // number shown.
            Text(pluralStringResource(R.plurals.live_minutes_left, minutesLeft, minutesLeft), maxLines = 1, style = ForgeCinematicType.caption)
        }
        Text(epg.now.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = ForgeCinematicType.titleM.copy(fontSize = 17.sp, lineHeight = 22.sp))
        ForgeCinematicProgressBar(epg.now.progress, color = ForgeCinematicColors.live, height = 3.dp)
        // A programme with no synopsis adds no line here.
        epg.now.synopsis?.let { Text(it, maxLines = 2, overflow = TextOverflow.Ellipsis, style = ForgeCinematicType.body.copy(fontSize = 13.sp, lineHeight = 18.sp)) }
        // With no next programme, the whole "next" row is left out.
        epg.next?.let {
            Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.live_next).uppercase(), maxLines = 1, style = ForgeCinematicType.eyebrow.copy(color = ForgeCinematicColors.text3))
                Text(clock(it.startMillis), maxLines = 1, style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1))
                Text(it.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = ForgeCinematicType.label)
            }
        }
    }
}
