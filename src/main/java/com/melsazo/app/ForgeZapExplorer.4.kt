package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.live.LiveChannelRow

// Compact "on air" strip that shows the tuned or requested live channel, its tuning
// state, its number and name, and the current programme title.
@Composable
private fun ZapOnAirStrip(
    tuned: LiveChannelRow?,
    requested: LiveChannelRow?,
    tunedActive: Boolean,
    nowMillis: Long
) {
    val colors = ForgeCinematicColors
    // A request counts as tuning only when it differs from the tuned channel, so re-requesting the
    // tuned channel shows it as on air.
    val tuning = requested != null && requested.id != tuned?.id
    // Shows the requested channel while tuning, otherwise the tuned one; draws nothing when
    // neither exists.
    val shown = (if (tuning) requested else tuned) ?: return
    val name = forgeLiveName(shown.name).name
    // The programme title is left out while tuning, because the shown channel is not yet playing.
    val now = if (tuning) {
        null
    } else {
        forgeLiveEpg(shown.epg, nowMillis)?.now?.title
    }
    // The dot and the state label share this colour so both show the same state.
    val stateColor = when {
        tuning -> colors.accent
        tunedActive -> colors.live
        else -> colors.text3
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (tuning) {
                    Brush.horizontalGradient(listOf(colors.accentSoft, Color.Transparent))
                } else {
                    Brush.horizontalGradient(listOf(colors.liveSoft, Color.Transparent))
                }
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(stateColor)
        )
        Text(
            text = stringResource(
                when {
                    tuning -> R.string.zap_tuning
                    tunedActive -> R.string.zap_on_air
                    else -> R.string.zap_not_playing
                }
            ).uppercase(),
            style = ForgeCinematicType.tag.copy(color = stateColor),
            maxLines = 1
        )
        val numberLabel = shown.number?.toString()
        Text(
            text = listOfNotNull(numberLabel, name).joinToString("  "),
            style = ForgeCinematicType.label.copy(color = colors.text1),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false)
        )
        // The name and title are both weighted, so they share the leftover width and each
        // ellipsizes.
        now?.let {
            Text(
                text = it,
                style = ForgeCinematicType.caption.copy(color = colors.text2),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
