/*
 * Lays out two horizontally scrolling rows of landscape cards for the TV home screen: one for
 * continue-watching items and one for recently watched live channels. Each row component builds a
 * LazyRow, and each card component forwards its item to ForgeLandscapeCard. Cards share the
 * caller's FocusRequester map, FocusKeyHolder and focused-key state through cardFocus, keyed by
 * each item's stableKey. Clicks go back to the screen through ForgeCinematicHomeCallbacks.
 */
package com.melsazo.app

import android.content.Context
import android.text.format.DateFormat
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem
import com.melsazo.app.shared.presentation.home.HomeState
import java.util.Date
import kotlinx.coroutines.delay

/**
 * Shared horizontal layout values; CardGap is the space between neighbouring cards in both rows
 * below.
 */
internal val ContentStart = 32.dp
internal val ContentEnd = ForgeCinematicSpacing.safeHorizontal
internal val CardGap = 12.dp

@Composable
internal fun ContinueWatchingRow(
    state: LazyListState,
    items: List<HomeContinueWatchingItem>,
    callbacks: ForgeCinematicHomeCallbacks,
    requesters: MutableMap<String, FocusRequester>,
    focusKeys: FocusKeyHolder,
    focusedCardKeyState: MutableState<String?>,
) {
    // The scroll state comes from the caller, so the caller owns the row's scroll position.
    LazyRow(
        state = state,
        contentPadding = rowPadding(),
        horizontalArrangement = Arrangement.spacedBy(CardGap),
    ) {
        // stableKey serves both as the LazyRow item key and as the focus key given to cardFocus,
        // so it must be unique within the list; LazyRow rejects duplicate keys.
        items(items, key = { it.stableKey }) { item ->
            ContinueWatchingItem(callbacks, requesters, focusKeys, focusedCardKeyState, items, item)
        }
    }
}

@Composable
private fun ContinueWatchingItem(
    callbacks: ForgeCinematicHomeCallbacks,
    requesters: MutableMap<String, FocusRequester>,
    focusKeys: FocusKeyHolder,
    focusedCardKeyState: MutableState<String?>,
    items: List<HomeContinueWatchingItem>,
    item: HomeContinueWatchingItem,
) {
    // A blank image locator is passed as a null URL. The whole row list goes with the clicked item
    // to openContinueWatchingItem. The first boolean given to cardFocus is true only for items in
    // the RAIL1_LIVE lane.
    ForgeLandscapeCard(
        title = item.title,
        progress = item.progressFraction,
        subtitle = null,
        imageUrl = item.imageLocator.takeIf { it.isNotBlank() },
        imageResId = item.fallbackResId,
        fallbackTitle = item.title,
        type = HomeCardType.LONG_CARD,
        onClick = { openContinueWatchingItem(callbacks, items, item) },
        modifier = Modifier.cardFocus(requesters, focusKeys, focusedCardKeyState, callbacks, item.stableKey, item.lane == HomeItemLane.RAIL1_LIVE, false),
    )
}

@Composable
private fun RecentLiveRow(
    state: LazyListState,
    ready: HomeState.Ready,
    callbacks: ForgeCinematicHomeCallbacks,
    requesters: MutableMap<String, FocusRequester>,
    focusKeys: FocusKeyHolder,
    focusedCardKeyState: MutableState<String?>,
) {
    LazyRow(
        state = state,
        contentPadding = rowPadding(),
        horizontalArrangement = Arrangement.spacedBy(CardGap),
    ) {
        // Reads the list straight from the Ready state, and the click handler below passes this
        // same list back.
        items(ready.recentlyWatched, key = { it.stableKey }) { item ->
            RecentLiveItem(callbacks, requesters, focusKeys, focusedCardKeyState, ready, item)
        }
    }
}

@Composable
private fun RecentLiveItem(
    callbacks: ForgeCinematicHomeCallbacks,
    requesters: MutableMap<String, FocusRequester>,
    focusKeys: FocusKeyHolder,
    focusedCardKeyState: MutableState<String?>,
    ready: HomeState.Ready,
    item: HomeRecentLiveItem,
) {
    // With no current program title, the fixed "Recently watched channel" text is the subtitle.
    // The first boolean given to cardFocus is true for every card in this row. The live subtitle
    // is resolved only on click, using the playlist id, the stalkerSnapshotMaxAgeHours setting,
    // the stream id and the stream URL.
    ForgeLandscapeCard(
        title = item.channelName,
        progress = null,
        subtitle = item.currentProgramTitle ?: "Recently watched channel",
        imageResId = item.logoLocator.takeIf { it.isNotBlank() }?.let { null } ?: R.drawable.ic_forge_adaptive_foreground,
        imageUrl = item.logoLocator,
        fallbackTitle = item.channelName,
        type = HomeCardType.LIVE_CARD,
        modifier = Modifier.cardFocus(requesters, focusKeys, focusedCardKeyState, callbacks, item.stableKey, true, false),
        onClick = {
            callbacks.onOpenRecentLiveItem(
                ready.recentlyWatched,
                item,
                resolveLiveProgramSubtitle(callbacks, item.playlistId, ready.settings.stalkerSnapshotMaxAgeHours, item.liveStreamId, item.streamUrl),
            )
        },
    )
}

