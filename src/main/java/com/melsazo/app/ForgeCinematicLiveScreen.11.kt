package com.melsazo.app

import android.text.format.DateFormat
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.epg.LiveEpgState
import java.util.Date

/**
 * Returns null when there is no hint to show. That happens for PreviewingOther without a preview
 * name, and for StartPreview without a channel.
 */
@Composable
private fun liveOkHintText(
    hint: ForgeLiveOkHint,
    hasChannel: Boolean,
    previewChannelName: String?,
): String? = when (hint) {
    ForgeLiveOkHint.PreviewingOther -> previewChannelName?.let {
        stringResource(R.string.live_previewing, forgeLiveName(it).name)
    }
    ForgeLiveOkHint.Fullscreen -> stringResource(R.string.live_hint_fullscreen)
    ForgeLiveOkHint.StartPreview -> if (hasChannel) {
        stringResource(R.string.live_hint_preview)
    } else {
        null
    }
}

@Composable
private fun LiveStageHeader(
    guideState: LiveEpgState?,
    nowMillis: Long,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HeaderHeight),
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null state and any state not listed here show no loading text. The weight with fill =
        // false lets a long message shrink and ellipsize instead of pushing the clock out of the
        // row.
        if (guideState == LiveEpgState.LOADING_CACHE || guideState == LiveEpgState.NO_CACHE || guideState == LiveEpgState.SYNCING) {
            Text(
                text = stringResource(R.string.live_guide_loading),
                modifier = Modifier.weight(1f, fill = false),
                style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        val general = LocalForgeGeneralPreferences.current
        if (general.showClock) {
            val context = LocalContext.current
            // getTimeFormat follows the device's 12/24-hour setting. The time comes from
            // nowMillis, so the clock only advances when the caller passes a new value.
            val clockText = DateFormat.getTimeFormat(context).format(Date(nowMillis))
            Text(
                text = clockText,
                style = ForgeCinematicType.headline.copy(fontSize = 22.sp, lineHeight = 24.sp),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun LiveBadge(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicSpacing.s4))
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(ForgeCinematicColors.live),
        )
        // uppercase() uses the default locale, so the result can differ by language.
        Text(
            text = stringResource(R.string.live_badge_live).uppercase(),
            style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.live, fontSize = 10.sp),
            maxLines = 1,
        )
    }
}
