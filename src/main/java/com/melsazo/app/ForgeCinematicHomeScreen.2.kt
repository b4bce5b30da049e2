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
 * Shared by row padding and row titles so each title lines up with the first card.
 */
internal val ContentStart = 32.dp
internal val ContentEnd = ForgeCinematicSpacing.safeHorizontal
internal val CardGap = 12.dp

/**
 * One stable [FocusRequester] per card key, created on first use.
 */
internal fun requesterFor(store: MutableMap<String, FocusRequester>, id: String): FocusRequester =
    store.getOrPut(id) { FocusRequester() }

/**
 * When [railEnabled], a D-pad LEFT press (key down only) asks for the
 * navigation rail and consumes the event.
 */
internal fun Modifier.leftEscape(railEnabled: Boolean, onRequestRail: (() -> Unit)?): Modifier =
    if (!railEnabled || onRequestRail == null) this else onPreviewKeyEvent { event ->
        if (event.nativeKeyEvent.action == NativeKeyEvent.ACTION_DOWN &&
            event.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_LEFT
        ) {
            onRequestRail()
            // Consuming the event stops the default focus search from also moving left once the
            // rail has been requested.
            true
        } else {
            // Key-up events and all other keys pass through to normal focus handling.
            false
        }
    }

/**
 * Shared focus wiring for every focusable card: gives it a stable requester,
 * stores its key in [focusKeys] when it gains focus, sets the focused card key
 * only when [selected], and adds the rail escape when [railEnabled].
 */
internal fun Modifier.cardFocus(
    requesters: MutableMap<String, FocusRequester>,
    focusKeys: FocusKeyHolder,
    focusedCardKeyState: MutableState<String?>,
    callbacks: ForgeCinematicHomeCallbacks,
    key: String,
    railEnabled: Boolean,
    selected: Boolean,
): Modifier = this
    .focusRequester(requesterFor(requesters, key))
    .onFocusChanged {
        if (it.isFocused) {
            // Recorded for every focused card, whether or not it is selected.
            focusKeys.key = key
            // Only a selected card publishes its key here; any other card clears it when focused.
            // Both rows in this file pass false.
            focusedCardKeyState.value = if (selected) key else null
        }
    }
    .leftEscape(railEnabled, callbacks.onRequestRail)


@Composable
internal fun ContinueWatchingRow(
    state: LazyListState,
    items: List<HomeContinueWatchingItem>,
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
        // Cards are keyed by stableKey so that item identity and the matching FocusRequester in
        // requesters survive reordering. LazyRow rejects duplicate keys, so stableKey must be
        // unique within the list.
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
    // A blank imageLocator becomes null, so the card falls back to fallbackResId.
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
    ForgeLandscapeCard(
        title = item.categoryName,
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

private fun rowPadding(): PaddingValues =
    PaddingValues(
        start = ContentStart,
        top = ForgeCinematicSpacing.s4,
        end = ContentEnd,
        bottom = ForgeCinematicSpacing.s6,
    )

@Composable
private fun CinematicRow(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s4)) {
        Text(
            title,
            modifier = Modifier.padding(start = ContentStart),
            maxLines = 1,
            style = ForgeCinematicType.titleM.copy(
                fontSize = 15.sp,
                lineHeight = 20.sp,
            ),
        )
        content()
    }
}

/**
 * Current time in millis, updated once at every minute boundary via
 * produceState.
 */
@Composable
private fun rememberMinuteTick(): State<Long> =
    produceState(initialValue = System.currentTimeMillis()) {
        // The loop ends only when produceState cancels its coroutine, which happens when the
        // caller leaves composition.
        while (true) {
            // Sleep until the next minute boundary, then tick once.
            val now = System.currentTimeMillis()
            delay(millisUntilNextMinute(now))
            // The time is read again after the delay, so the value reflects the actual wake-up
            // time and not the earlier `now`.
            value = System.currentTimeMillis()
        }
    }

/**
 * getTimeFormat follows the device's 12/24-hour setting.
 */
private fun formatClock(context: Context, timeMillis: Long): String =
    DateFormat.getTimeFormat(context).format(Date(timeMillis))
