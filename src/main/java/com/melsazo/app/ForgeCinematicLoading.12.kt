package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * Compact guide status indicator. Renders nothing at all for states that should
 * not be surfaced ([forgeGuideIndicator] returns null), does not steal focus, and
 * announces state changes to assistive technology through a polite live region.
 */
@Composable
fun ForgeGuideStatusIndicator(
    state: ForgeGuideLoadState,
    modifier: Modifier = Modifier,
) {
    // Returns before reading any resource or emitting any layout, so hidden states take no space.
    val spec = forgeGuideIndicator(state) ?: return
    val label = stringResource(spec.label)

    val partial = state as? ForgeGuideLoadState.Partial
    // Coverage appears only for Partial with both counts present and at least one channel in view;
    // zero in view gives no coverage text.
    val coverage: String? =
        if (partial != null && partial.channelsWithGuide != null && partial.channelsInView != null &&
            partial.channelsInView > 0
        ) {
            stringResource(
                R.string.loading_guide_coverage,
                partial.channelsWithGuide.coerceAtMost(partial.channelsInView),
                partial.channelsInView,
            )
        } else {
            null
        }

    val tone = when (spec.tone) {
        ForgeGuideIndicatorTone.Working -> ForgeCinematicColors.accent
        ForgeGuideIndicatorTone.Notice -> ForgeCinematicColors.gold
        ForgeGuideIndicatorTone.Neutral -> ForgeCinematicColors.text3
    }

    // Joins label and coverage with " · "; without coverage the announcement is the label alone.
    val announcement = listOfNotNull(label, coverage).joinToString(" · ")

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(ForgeCinematicColors.surface1.copy(alpha = 0.92f))
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clearAndSetSemantics {
                // The children's Text semantics are cleared, so assistive technology reads only
                // this one joined string, not each Text again.
                contentDescription = announcement
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(
                Modifier
                    .size(6.dp)
                    .drawBehind { drawCircle(color = tone) },
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = label,
                style = ForgeCinematicType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (coverage != null) {
                Text(
                    text = "  ·  " + coverage,
                    style = ForgeCinematicType.caption,
                    maxLines = 1,
                )
            }
        }
        // Only animated specs get the indeterminate line beneath the row.
        if (spec.animated) {
            Spacer(Modifier.height(4.dp))
            ForgeSignalLine(
                progress = ForgeLoadProgress.Indeterminate,
                modifier = Modifier.width(96.dp),
            )
        }
    }
}
