package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.presentation.live.LiveChannelRow

// Overlays freshly loaded EPG data onto a row; without a loader the row is shown as given.
private fun withEpg(
    epgLoader: (suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi>)?,
    loadedEpg: MutableState<Map<LiveChannelId, LiveEpgChannelUi>>,
    row: LiveChannelRow?,
): LiveChannelRow? {
    if (row == null) return null
    if (epgLoader == null) return row
    // A row whose id is missing from the loaded map keeps its own epg; only a loaded entry
    // replaces it.
    return row.copy(
        epg = if (loadedEpg.value.containsKey(row.id)) loadedEpg.value[row.id] else row.epg,
    )
}

// Back closes the picker first, then cancels a pending number entry, and only then closes the explorer.
private fun onBack(
    pickerOpen: MutableState<Boolean>,
    numberEntry: MutableState<ZapNumberEntry>,
    focusRequester: FocusRequester,
    currentOnAction: State<(ZapExplorerAction) -> Unit>,
) {
    when (zapExplorerBack(pickerOpen.value, numberEntry.value.isActive)) {
        ZapBackResult.ClosePicker -> {
            pickerOpen.value = false
            // requestFocus throws if the requester is not attached to a composable; that is
            // swallowed so closing the picker still completes.
            runCatching { focusRequester.requestFocus() }
        }
        ZapBackResult.CancelNumber -> numberEntry.value = ZapNumberEntry()
        // Reads the callback through State at call time, so the latest lambda is invoked rather
        // than one captured earlier.
        ZapBackResult.Close -> currentOnAction.value(ZapExplorerAction.Close)
    }
}

@Composable
private fun ZapMasthead(
    count: Int,
    entry: ZapNumberEntry,
) {
    val colors = ForgeCinematicColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.zap_explorer_title).uppercase(),
            modifier = Modifier.weight(1f),
            style = ForgeCinematicType.eyebrow,
        )
        if (entry.isActive) {
            // Resolved here because stringResource is composable and cannot be called inside the
            // semantics block.
            val accessibleDigits = stringResource(R.string.zap_number_entry, entry.digits)
            Text(
                text = entry.digits,
                style = ForgeCinematicType.headline.copy(
                    color = colors.text1,
                    fontSize = 24.sp,
                    lineHeight = 26.sp,
                ),
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(colors.accentSoft)
                    .border(1.dp, colors.accent.copy(alpha = 0.60f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp)
                    .semantics {
                        contentDescription = accessibleDigits
                        // Polite lets screen readers announce each digit change without
                        // interrupting speech in progress.
                        liveRegion = LiveRegionMode.Polite
                    },
            )
        } else {
            Text(
                text = pluralStringResource(R.plurals.live_channels_count, count, count),
                style = ForgeCinematicType.caption,
                maxLines = 1,
            )
        }
    }
}
