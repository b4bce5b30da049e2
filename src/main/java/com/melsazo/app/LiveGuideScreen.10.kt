package com.melsazo.app

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.epg.LiveEpgState
import com.melsazo.app.shared.epg.LiveGuideUiState

/**
 * Renders exactly one of three status lines, tried in order: the EPG sync chip, the load
 * indicator, then a diagnostic caption.
 */
@Composable
private fun GuideStatusLine(
    loaded: LiveGuideUiState.Loaded,
    liveEpgState: LiveEpgState? = null,
) {
    val colors = ForgeCinematicColors
    // EPG sync state takes precedence over the guide's own diagnostics unless the guide reports an error.
    val epgChip = when (liveEpgState) {
        LiveEpgState.SYNCING ->
            Pair(stringResource(R.string.loading_guide_refreshing), colors.text2)
        LiveEpgState.FAILURE_WITHOUT_CACHE,
        LiveEpgState.STALE,
        -> Pair(stringResource(R.string.guide_epg_update_failed), colors.gold)
        else -> null
    }
    // With an error set, both the chip and the indicator are skipped, so the diagnostic below is
    // reached.
    if (epgChip != null && loaded.error == null) {
        Text(
            text = epgChip.first,
            style = ForgeCinematicType.caption.copy(fontSize = 11.sp, color = epgChip.second),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.widthIn(max = 300.dp),
        )
        return
    }
    // Keyed on loaded, so the row counts are recomputed only when loaded changes.
    val loadState = remember(loaded) {
        forgeGuideLoadState(
            isSyncing = loaded.isLoading,
            channelCount = loaded.rows.size,
            channelsWithProgrammes = loaded.rows.count { it.programmes.isNotEmpty() },
        )
    }
    if (loaded.error == null && forgeGuideIndicator(loadState) != null) {
        ForgeGuideStatusIndicator(
            loadState = loadState,
            modifier = Modifier.widthIn(max = 300.dp),
        )
        return
    }
    // The first matching branch wins: loading outranks error, and error outranks the truncation
    // and time-range notes.
    val diagnostic = when {
        loaded.isLoading -> Pair(stringResource(R.string.live_guide_loading), colors.text2)
        loaded.error != null -> Pair(stringResource(R.string.guide_unavailable_message), colors.danger)
        loaded.isTruncated -> Pair(stringResource(R.string.guide_results_limited), colors.gold)
        !loaded.hasLaterTime -> Pair(stringResource(R.string.guide_no_later), colors.text3)
        !loaded.hasEarlierTime -> Pair(stringResource(R.string.guide_no_earlier), colors.text3)
        else -> null
    }
    // With no diagnostic, an empty caption is still emitted.
    Text(
        text = diagnostic?.first.orEmpty(),
        style = ForgeCinematicType.caption.copy(
            fontSize = 11.sp,
            color = diagnostic?.second ?: colors.text3,
        ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        modifier = Modifier.widthIn(max = 300.dp),
    )
}
